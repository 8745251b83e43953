/*
 * Runs the app's one WebView screen. onCreate loads the bundled raw data into a CVTData, or reuses
 * the one kept across a configuration restart. It then picks a web client by API level, wires a
 * bar of image buttons and restores the last page from the private file "pref". Below API 11 a
 * local WebServer is started first because the web client needs its port, and onDestroy stops it.
 * The activity observes CVTData so that "pageChanged" refreshes the add button's note marker, and
 * onPause saves bookmarks, notes and the current page. Content-update alerts come from
 * launch-intent extras or from a local "received_notif" broadcast, and both show the same dialog.
 */
package com.jaltadex.canonsglens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CanonSGLens extends Activity implements Observer{
	public  static final String TAG = "CanonSGLens";
	/**
	 * Static handle on the activity: set first thing in onCreate and reset to null in onDestroy.
	 */
	public static CanonSGLens instance = null;
	private WebView _webView = null;
	private CVTWebClient _webClient = null;
	private CVTWebChromeClient _webChromeClient = null;
	private CVTData _cvtData = null;
	private WebServer _webServer = null;
	private BroadcastReceiver _pushNotificationReceiver = null;
	private ImageButton _addButton = null;
	private LinearLayout _outerLayout = null;
	private LinearLayout _innerLayout = null;
	/**
	 * True when either screen dimension exceeds 480 pixels. It selects the 60-pixel button art and
	 * bar thickness instead of 40.
	 */
	private boolean onDeviceGreaterThan480 = false;
	/**
	 * True when either dimension exceeds 1900 pixels. configureOrientation then adds 40 to the bar
	 * thickness.
	 */
	private boolean onDeviceGreaterThan1900 = false;
	private boolean onDeviceWith3Point0OrGreater = false;
	/**
	 * Language code applied to resources. changeLanguage keeps it in step with the
	 * "currentLanguage" preference.
	 */
	private String currentLanguage = null;
	private boolean onDeviceWithAPI19OrGreater  = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
   
        // HONEYCOMB is API 11. This flag chooses between CVTWebClient3 and the local-server path
        // with CVTWebClient.
        this.onDeviceWith3Point0OrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        
        this.onDeviceWithAPI19OrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        
        // The language is applied before any resource is read or the layout is inflated, so the
        // dummy page string and the views resolve under the chosen locale.
        initLanguage();
        if (this.onDeviceWith3Point0OrGreater == false) {
        	// Pre-API 11 devices get the dummy page from a local server. It must be running before
        	// the CVTWebClient constructor below reads its port.
        	this._webServer = new WebServer(this.getResources().getString(R.string.dummy_page));
        	this._webServer.startServer();
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // For example, a 320x480 screen gives false on both flags (40-pixel art), 1080x1920 gives
        // true on both, and 480x800 gives true only for 480.
        this.onDeviceGreaterThan480 = (displaymetrics.heightPixels > 480) || (displaymetrics.widthPixels > 480);
        this.onDeviceGreaterThan1900 = (displaymetrics.heightPixels > 1900) || (displaymetrics.widthPixels > 1900);

        Configuration config = this.getResources().getConfiguration();
		boolean landscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
		this.setContentView(R.layout.main);
		this._outerLayout = (LinearLayout)this.findViewById(R.id.outerLayout);
		this._innerLayout = (LinearLayout)this.findViewById(R.id.innerLayout);
        
        // This returns what onRetainNonConfigurationInstance handed back before a configuration
        // restart. Reusing that CVTData skips rereading the file. Its raw input stream must be
        // reopened, though, because onDestroy closed it.
        Object savedCVTDataObject = this.getLastNonConfigurationInstance();
        
        if (savedCVTDataObject != null) {
        	CVTPersistentData savedData = (CVTPersistentData)savedCVTDataObject;
        	this._cvtData = savedData.cvtData();
        	this._cvtData.initInputStream(this.getResources().openRawResource(R.raw.appdata));
        }
        
        // This is a fresh launch, or nothing was retained, so the bundled data file is parsed from
        // scratch.
        if (this._cvtData == null) {
        	this._cvtData = new CVTData(this.getResources().openRawResource(R.raw.appdata));
        	this._cvtData.readFile();
        }

    	this._cvtData.get_bookmarks(this.getApplicationContext()); // causes Bookmarks to be initialized
        
        this._webView = (WebView) this.findViewById(R.id.webView);
        
        this._addButton = (ImageButton) this.findViewById(R.id.addButton);
        
        // On API 11+ the client gets the dummy page text directly. Older devices get the server
        // port instead, so _webServer is only dereferenced on the path where it was created.
        if (this.onDeviceWith3Point0OrGreater == true) {
        	this._webClient = new CVTWebClient3(_cvtData,_webView,this.getResources().getString(R.string.dummy_page));
        } else {
            this._webClient = new CVTWebClient(_cvtData, _webView,this._webServer.getPort());
        }
        
        this._webView.setWebViewClient(_webClient);
        
        this._webChromeClient = new CVTWebChromeClient();
        this._webView.setWebChromeClient(this._webChromeClient);

        WebSettings webSettings = this._webView.getSettings();
        
        webSettings.setJavaScriptEnabled(true);

        webSettings.setUseWideViewPort(false);
        
    	webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    	webSettings.setUserAgentString("acVT123");

        webSettings.setDomStorageEnabled(true);
        
        this._webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
		this._webView.setScrollbarFadingEnabled(true);
		this._webView.setInitialScale(100);
		// Registering here is what routes CVTData's "pageChanged" notifications into update().
		// onDestroy removes the registration.
		this._cvtData.addObserver(this);
		
        ImageButton getBookmarksButton = (ImageButton) this.findViewById(R.id.bookmarksButton);
        // The bookmarks button is painted green and the other bar buttons blue. On screens of 480
        // pixels or less, each button swaps in its 40-pixel icon.
        getBookmarksButton.setBackgroundColor(Color.argb(0xff, 0, 0xff, 0));
        if (this.onDeviceGreaterThan480 == false) {
        	getBookmarksButton.setImageResource(R.drawable.ic_button_bookmarks_40);
        }
        
        // Inside the anonymous listener "this" is the listener, so the activity is captured here
        // for the Intent constructor.
        final CanonSGLens lens  = this;

        getBookmarksButton.setOnClickListener( new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				Intent getBookmarksIntent = new Intent(lens, BookmarksTabActivity.class);
			
				// Request code 5000 is what onActivityResult matches to load the page picked in
				// the bookmarks screen.
				startActivityForResult(getBookmarksIntent, 5000);
			}
		});
        
		if (this.onDeviceGreaterThan480 == false) {
			this._addButton.setImageResource(R.drawable.ic_button_plus_40);
		}

		this._addButton.setBackgroundColor(Color.argb(0xff, 0, 0, 0xff));
		this._addButton.setOnClickListener( new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// The add button opens the options menu, whose notes icon onPrepareOptionsMenu
				// sets just before it is shown.
				openOptionsMenu();
			}
		});

		// The three navigation buttons only delegate to the web client, which holds the view and
		// page state.
		ImageButton prevViewButton = (ImageButton) this.findViewById(R.id.prevViewButton);
		if (this.onDeviceGreaterThan480 == false) {
			prevViewButton.setImageResource(R.drawable.ic_button_prev_view_40);
		}
		prevViewButton.setBackgroundColor(Color.argb(0xff, 0, 0, 0xff));
        
		prevViewButton.setOnClickListener( new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				CanonSGLens.this._webClient.previousView();
			}
		});
        
		ImageButton prevPageButton = (ImageButton) this.findViewById(R.id.prevPageButton);
		if (this.onDeviceGreaterThan480 == false) {
			prevPageButton.setImageResource(R.drawable.ic_button_prev_page_40);
		}
		prevPageButton.setBackgroundColor(Color.argb(0xff, 0, 0, 0xff));
        
		prevPageButton.setOnClickListener( new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				CanonSGLens.this._webClient.previousPage();
			}
		});
        
		ImageButton nextPageButton = (ImageButton) this.findViewById(R.id.nextPageButton);
		if (this.onDeviceGreaterThan480 == false) {
			nextPageButton.setImageResource(R.drawable.ic_button_next_page_40);
		}
		nextPageButton.setBackgroundColor(Color.argb(0xff, 0, 0, 0xff));
        
		nextPageButton.setOnClickListener( new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				CanonSGLens.this._webClient.nextPage();
			}
		});
        
        
        // This sets the first layout. Later rotations reach configureOrientation through
        // onConfigurationChanged.
        if (landscape == true) {
        	configureOrientation(true);
        } else {
        	configureOrientation(false);

        }
        
        // On success, readSavedPage has already loaded the page. Otherwise CVTData's saved current
        // page is used. It may be null, in which case it is passed on unchanged. The server
        // argument is null on API 11+.
        if (this.readSavedPage(this.getApplicationContext()) == false) {
        	String fullURL = this._cvtData.get_savedCurrentPage();
        	if (fullURL != null) {
        		fullURL = CVTUtils.pathWithCurrentLanguageForPath(fullURL); // strip language prefix and prepend current language - but only for default page
        	}
        	_webClient.loadDummyPageForURL(fullURL, this._webServer);
        }
        
        // The outer layout gets a black background.
        this._outerLayout.setBackgroundColor(Color.argb(0xff, 0, 0, 0));

        // now subscribe to notifications for this app
        FirebaseMessaging.getInstance().subscribeToTopic("content_updates_com.123di.CanonSGLens");
        
        // following handler is for notifications received while the app is in the foreground
        
        final BroadcastReceiver pushNotificationReceiver = new BroadcastReceiver() {
        	// Only a bundle with a "message" key leads to the alert. The dialog is posted with
        	// runOnUiThread because dialogs must be built on the UI thread.
        	@Override public void onReceive(Context context, Intent intent) {
        	    Log.d(TAG, "Received LocalBroadcast for push notif");
        	    final Bundle newIntentBundle = intent.getExtras();
        	    if (newIntentBundle != null) {
        	    	String msg = null;
        	    	boolean gotMsg = false;
        	    	if (newIntentBundle.containsKey("message")) {
        	    		gotMsg = true;
        	    		msg = newIntentBundle.getString("message");
        	    	}
        	    	if (gotMsg == true) {
        	    		final String msgFinal = msg;
        	    		runOnUiThread(new Runnable() {
        	    			@Override public void run() {
        	    	    		CanonSGLens.this.displayNewContentAlert(msgFinal,CanonSGLens.this);
        	    			}
        	    		});
        	    	}
        	    }

        	  }
        	};
        	LocalBroadcastManager.getInstance(this).registerReceiver(pushNotificationReceiver, new IntentFilter("received_notif"));
        	// Unregistered in onDestroy, so a closed screen shows no alert.
        	this._pushNotificationReceiver = pushNotificationReceiver;
        	
        	// now check if this activity was started as a result of a notification
        	Intent myIntent = this.getIntent(); 
        	// proceed stays true only when the extras hold "from", "notif_op" and "notif_msg" and
        	// all three values are non-null, so op is safe to dereference below. For example,
        	// extras with "from" and "notif_op" but no "notif_msg" give false, and nothing is
        	// shown. Even then, only the "content_update" op opens the alert.
        	boolean proceed = true;
        	String from = null;
        	String msg = null;
        	String op = null;
        	Bundle extras = myIntent.getExtras(); 
        	if (extras != null) {
        		if (extras.containsKey("from") == true) {
        			from = extras.getString("from");
        			if (extras.containsKey("notif_op") == true) {
        				op = extras.getString("notif_op");
        				if (extras.containsKey("notif_msg") == true) {
        					msg = extras.getString("notif_msg");
        				}
        				else {
        					proceed = false;
        				}
        			}
        			else {
        				proceed = false;
        			}
        		}
        		else {
        			proceed = false;
        		}
        		if ((from == null) || (op == null) || (msg == null)) {
        			proceed = false;
        		}
        	}
        	else {
        		proceed = false;
        	}
        			
        	if (proceed == true) {
        		if (op.equals("content_update") == true ) {
        	    	this.displayNewContentAlert(msg,this);
        			
        		}
        	}

    }
    
    // displays an alert to the user about the fact that new content is available;
    // the positive button loads the new content page, the negative button goes back to the app

    private void displayNewContentAlert(String msg,Context context) {

        // The builder uses the passed context. Both callers pass this activity. The cancel button
        // has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context)
        .setMessage(msg)
        .setPositiveButton(this.getResources().getString(R.string.view_new_content), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// The fixed content-update page is loaded through the same loadCVTPage path
                	// that bookmarks use.
                	CanonSGLens.this._webClient.loadCVTPage("http://www.lensapp.example/android/cont_upd/com.lensapp.CanonSGLens.html");
                }
          })
            .setNegativeButton(this.getResources().getString(R.string.cancel),  null)
        .show();

    }

    @Override
    public void onResume() {
    	super.onResume();
    	// The language is rechecked on every resume, so a device language change made while the
    	// app was in the background is picked up here.
    	CanonSGLens.this.initLanguage();
    	App_Constants.activateFB(this);
    }
    
    @Override
    protected void onDestroy() {
    	// This undoes onCreate's setup: observer, local receiver and data input stream. The server
    	// is stopped only where onCreate started it, which is below API 11.
    	this._cvtData.deleteObserver(this);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(this._pushNotificationReceiver);
    	this._cvtData.closeDownInputStream();
    	if (this._webServer != null) {
    		this._webServer.stopServer();
    		this._webServer = null;
    	}
    	CanonSGLens.instance = null;
    	
    	super.onDestroy();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Only CVTData is carried across the restart. onCreate reads it back with cvtData() and
    	// reopens its stream.
    	CVTPersistentData appState = new CVTPersistentData(this._cvtData,null);
        return(appState);
    }
    
    @Override
    protected void onPause() {
    	// Saving on every pause writes bookmarks, notes and the current page each time the screen
    	// leaves the foreground, not only when it is destroyed.
    	if (this._cvtData != null) {
    		this._cvtData.saveBookmarks(this.getApplicationContext());
    		this._cvtData.saveNotes(this.getApplicationContext());
    		this.writeSavedPage(this.getApplicationContext());
    	}
    	
    	super.onPause();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        
        
        // Orientation values other than landscape and portrait leave the layout unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	configureOrientation(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        	configureOrientation(false);
        }
        
        
        
        // Bookmark labels are converted to the current language on every configuration change this
        // activity handles, not only on locale changes.
        Bookmarks currentBookmarks = this._cvtData.get_bookmarks(this.getApplicationContext());
        currentBookmarks.convertBookmarksToCurrentLanguage(this.getApplicationContext());
    }
    
    private void configureOrientation(boolean landscape) {
    	
    	// The thickness is 40 on small screens and 60 above 480. It becomes 100 above 1900, which
    	// always implies above 480 as well.
    	int sideSize = this.onDeviceGreaterThan480 == false ? 40 : 60;

    	if (this.onDeviceGreaterThan1900 == true) {
    		sideSize += 40;
    	}

    	
        // In landscape the button bar becomes a vertical strip sideSize pixels wide beside the web
        // view. In portrait it is a horizontal strip sideSize pixels tall. The web view gets 0
        // along the main axis with weight 1, so it takes all the remaining space.
        if (landscape == true) {
        	_outerLayout.setOrientation(LinearLayout.HORIZONTAL);
        	_innerLayout.setOrientation(LinearLayout.VERTICAL);
        	LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(sideSize, ViewGroup.LayoutParams.MATCH_PARENT);
        	_outerLayout.updateViewLayout(this._innerLayout, newParams);
        	LinearLayout.LayoutParams newParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        	newParams2.weight = 1.0f;
        	_outerLayout.updateViewLayout(this._webView, newParams2);
        	
        } else {
        	_outerLayout.setOrientation(LinearLayout.VERTICAL);
        	_innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        	LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,sideSize);
        	_outerLayout.updateViewLayout(this._innerLayout, newParams);
        	LinearLayout.LayoutParams newParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        	newParams2.weight = 1.0f;
        	_outerLayout.updateViewLayout(this._webView, newParams2);
        }
    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 5000 expects action "loadPage" and a URI whose scheme is also "loadPage". The
        // scheme-specific part is the page path, so "loadPage:dir/p.html" yields "dir/p.html". A
        // pageIndex of -1, or a missing one, means none was sent. When present, it is applied
        // after loadCVTPage, the same order readSavedPage uses.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 5000) {
            	if ((data != null) && (data.getAction().equals("loadPage"))) {
                	Uri uri = data.getData();
            		if ((uri != null) && (uri.getScheme().equals("loadPage"))) {
            			String pageURL = uri.getSchemeSpecificPart();
            			this._webClient.loadCVTPage(pageURL);
            			if (data.hasExtra("pageIndex")) {
            				int pageIndex = data.getIntExtra("pageIndex", -1);
            				if (pageIndex != -1) {
            					this._webClient.set_pageIndex(pageIndex);
            				}
            			}
            		}
            	}
            }
            
            else if (requestCode == 5001) {
            	// Request 5001 returns from NotesActivity with the page key and its edited text.
            	// An empty page name is ignored, and an empty note deletes the entry in
            	// Notes.setNote. The add button icon is then refreshed to match.
            	if (data.getAction().equals("setNote")) {
            		if (data.hasExtra("page") == true) {
            			if (data.hasExtra("note") == true) {
            				String page = data.getStringExtra("page");
            				if (page.length() > 0) {
            					String note = data.getStringExtra("note");
            					Notes theNotes = this._cvtData.get_notes(this.getApplicationContext());
            					theNotes.setNote(note, page);
            					this.updateAddButtonForNotes();
            				}
            			}
            		}
            	}
            }
        }
}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.bookmark_notes_menu, menu);
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The icon shows edit or add depending on whether CVTData's saved current page already has
		// a note.
		MenuItem addNotesMenuOption = menu.findItem(R.id.add_notes_menu);
		if (addNotesMenuOption != null) {
			Notes theNotes = this._cvtData.get_notes(this.getApplicationContext());
			if (theNotes.hasNoteForPage(this._cvtData.get_savedCurrentPage())) {
				addNotesMenuOption.setIcon(R.drawable.ic_tab_edit_notes);
			} else {
				addNotesMenuOption.setIcon(R.drawable.ic_tab_add_notes);
			}
		}

		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case R.id.add_bookmark_menu:
	        	this.addBookmark();
	            return true;
	        case R.id.add_notes_menu:	
	        	// The note is keyed by the current main file's name, and any existing note
	        	// pre-fills the editor. With no current file nothing opens, but the item still
	        	// counts as handled.
	        	CVTFile currentFile = this._webClient.get_currentMainFile();
	        	if (currentFile != null) {
	        		String page = currentFile.get_fileName();
	        		Intent intent = new Intent(this, NotesActivity.class);
	        		String notesText = "";

					Notes theNotes = this._cvtData.get_notes(this.getApplicationContext());
					boolean hasNote = theNotes.hasNoteForPage(page);
					if (hasNote == true) {
						notesText = theNotes.noteForPage(page);
					}
	        		intent.putExtra("notes", notesText);
	        		intent.putExtra("page", page);
	        		startActivityForResult(intent, 5001);
	        	}
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * If no label and URL can be derived, nothing is added and the user gets no feedback.
	 */
	private void addBookmark() {
		Hashtable<String,String> params = new Hashtable<String,String>();
		if (this.getBookmarkLabelAndURLFromParams(params) == true) {
			String bookmarkLabel = params.get("title");
			String URL = params.get("url");
   			
			Bookmarks currentBookmarks = this._cvtData.get_bookmarks(this.getApplicationContext());
			currentBookmarks.addBookmark(bookmarkLabel, URL, this._webClient.get_pageIndex());
		}
	}
	
	/**
	 * params receives "url" and "title" only when the current URL starts with the CVT scheme
	 * prefix and a current main file exists. The URL is stored with the prefix removed, so prefix
	 * plus "a/b.html" becomes "a/b.html". In every other case params is left untouched and false
	 * is returned.
	 */
	private boolean getBookmarkLabelAndURLFromParams(Hashtable<String,String> params) {
		boolean foundGoods = false;
		
		if (params != null) {
			String currentURL = this._webClient.get_currentURL();
			if (currentURL != null) {
				String cvtURLPrefix = CVTWebClient.getCVTSchemeURLPrefix();
				if (cvtURLPrefix != null) {
					if (currentURL.startsWith(cvtURLPrefix)) {
						currentURL = currentURL.substring(cvtURLPrefix.length());
						CVTFile curFile = this._webClient.get_currentMainFile();
						if (curFile != null) {
							String bookmarkLabel = curFile.get_title();
							params.put("url", currentURL);
							params.put("title",bookmarkLabel);
							foundGoods = true;
						}
					}
				}
			}
		}
		return (foundGoods);
	}


	@Override
	public void update(Observable observable, Object data) {
		// The data is cast to String. Only "pageChanged" refreshes the button, and any other
		// notification is ignored.
		if (data != null) {
			String notification = (String)data;
			if (notification.equals("pageChanged") == true) {
				updateAddButtonForNotes();
			}
		}
	}

	/**
	 * A red plus marks a page that already has a note. Art size follows the 480-pixel flag, as
	 * elsewhere.
	 */
	private void updateAddButtonForNotes() {
		Notes theNotes = this._cvtData.get_notes(this.getApplicationContext());
		if (theNotes.hasNoteForPage(this._cvtData.get_savedCurrentPage())) {
			if (this.onDeviceGreaterThan480 == true) {
				this._addButton.setImageResource(R.drawable.ic_button_plus_red_60);
			} else {
				this._addButton.setImageResource(R.drawable.ic_button_plus_red_40);
			}
		} else {
			if (this.onDeviceGreaterThan480 == true) {
				this._addButton.setImageResource(R.drawable.ic_button_plus_60);
			} else {
				this._addButton.setImageResource(R.drawable.ic_button_plus_40);
			}
		}
	}
	
	/**
	 * Reads the "pref" layout that writeSavedPage writes: an int format, a UTF page path and an
	 * int page index. The result is true only when the page was found in the file list and loaded.
	 * A missing file, an unknown format, "none", a page not in the list or an I/O error all give
	 * false, and onCreate then falls back to CVTData's saved page.
	 */
	public boolean readSavedPage(Context context) {

		boolean couldReadSavedPage = false;
		try {
			FileInputStream inputStream = context.openFileInput("pref");

			if (inputStream != null) {
				DataInputStream dataInStream = new DataInputStream(inputStream);

				if (dataInStream != null) {
					try {
						int magicNumber = dataInStream.readInt();
						
						// Only format 1 is understood. Any other value is treated as nothing
						// saved.
						if (magicNumber == 1) {
							String pageURL = dataInStream.readUTF();
							int pageIndex = dataInStream.readInt();
							// "none" is the marker writeSavedPage stores when the current page was
							// not a CVT-scheme page.
							if ((pageURL != null) && (pageURL.equalsIgnoreCase("none") != true)) {
								String tryPageURL = pageURL;
								// first try the page passed with the current language prefix
								String attemptedPage = CVTUtils.pathWithCurrentLanguageForPath(tryPageURL);
								// now try one we can read for prefix
								CVTFileList cvtFileList = this._cvtData.get_cvtFileList();
								CVTFile testCVTFile = cvtFileList.getFileWithName(attemptedPage);
								if (testCVTFile == null) { // page passed/current language does not exist - get the first language prefix we can read from the file list
									String prefixFromFileList = cvtFileList.getFirstLanguagePrefix();
									if (prefixFromFileList != null) {
										attemptedPage = CVTUtils.pathWithSpecificLanguageForPath(prefixFromFileList, pageURL);
										testCVTFile = cvtFileList.getFileWithName(attemptedPage);
									}
								}
								if (testCVTFile == null) { // try page w/o prefix as last resort
									attemptedPage = pageURL;
									testCVTFile = cvtFileList.getFileWithName(attemptedPage);
								}
								// All three lookups failed, so the saved page is dropped.
								if (testCVTFile == null) {
									attemptedPage = null;
								}
							
								if (attemptedPage != null) { // we found our page
									pageURL = attemptedPage;
									_webClient.loadDummyPageForURL(pageURL,this._webServer);
									// -1 is the index writeSavedPage stores alongside "none".
									if (pageIndex != -1) {
										_webClient.set_pageIndex(pageIndex);
									}
									couldReadSavedPage = true;
								}
							}
						}
					} catch (IOException e) {
					} finally {
						try { inputStream.close(); } catch (IOException e) { }
					}
				}
			}
		} catch (FileNotFoundException e) {
		}
		return couldReadSavedPage;
	}

	/**
	 * Overwrites "pref" in private mode (0) with the format readSavedPage expects. Only CVT-scheme
	 * URLs are stored, with the prefix removed and without a query (a bookmark's "bm=1") or
	 * fragment, which no file name has; anything else is stored as "none" and -1. I/O errors are
	 * swallowed, leaving the last complete "pref": it is written as "pref.tmp" and renamed over.
	 */
	public void writeSavedPage(Context context) {
		try {
			FileOutputStream outputStream = context.openFileOutput("pref.tmp", 0);
			
			if (outputStream != null) {
				DataOutputStream dataOutStream = new DataOutputStream(outputStream);
				
				try {
					if (dataOutStream != null) {
						// The format number 1 written here is the only value readSavedPage
						// accepts.
						dataOutStream.writeInt(1);
						String cvtURLPrefix = CVTWebClient.getCVTSchemeURLPrefix();
						String currentURL = _webClient.get_currentURL();
						if ((currentURL != null) && (currentURL.startsWith(cvtURLPrefix))) {
							currentURL = _webClient.filePathFromURL(currentURL);
							dataOutStream.writeUTF(currentURL);
							dataOutStream.writeInt(_webClient.get_pageIndex());
						} else {
							dataOutStream.writeUTF("none");
							dataOutStream.writeInt(-1);
						}
						// The data is flushed and closed before the rename so that the renamed
						// "pref" is complete.
						dataOutStream.flush();
						dataOutStream.close();
						context.getFileStreamPath("pref.tmp").renameTo(context.getFileStreamPath("pref"));
					}
				} catch (IOException e)	 {
				} finally {
					try { outputStream.close(); } catch (IOException e) { }
				}
			}
		} catch (FileNotFoundException e) {
		}
	}
	
	/**
	 * Compares the stored "deviceLanguage" with Locale.getDefault()'s language. On the first run,
	 * or after they differ, both preferences are reset to the device language. Otherwise the
	 * stored "currentLanguage", chosen in the app, wins. For example, with stored device "en",
	 * current "fr" and a default of "en", "fr" is applied. If the default becomes "de", both
	 * preferences are set to "de".
	 */
	private void initLanguage() {

		
		SharedPreferences myPrefs = getSharedPreferences("langPref", MODE_PRIVATE);
	    String devLanguage = myPrefs.getString("deviceLanguage", null);
	    String languagePrefix = Locale.getDefault().getLanguage();
	    
	    if (devLanguage == null) { // first time app is run
	    	SharedPreferences.Editor prefsPrivateEditor = myPrefs.edit();
	    	prefsPrivateEditor.putString("deviceLanguage",languagePrefix);
	    	prefsPrivateEditor.putString("currentLanguage",languagePrefix);
	    	prefsPrivateEditor.commit();
	    	this.currentLanguage = languagePrefix;
	    }
	    
	    else if (devLanguage.compareTo(languagePrefix) != 0) { // device language changed from outside app
		    SharedPreferences.Editor prefsPrivateEditor = myPrefs.edit();
	    	prefsPrivateEditor.putString("deviceLanguage",languagePrefix);
	    	prefsPrivateEditor.putString("currentLanguage",languagePrefix);
	    	prefsPrivateEditor.commit();
	    	this.currentLanguage = languagePrefix;
	    }
 
	    else { // device language has not changed since the last time this function was called
	    	String curLanguage = myPrefs.getString("currentLanguage",null);
	    	if (curLanguage != null) {
	    		this.currentLanguage = curLanguage;
	    	} else {
	    		this.currentLanguage = languagePrefix;
	    	}
	    }

	    changeLanguage(this.currentLanguage);

	}

	/**
	 * Persists the choice before touching resources. The resource configuration is updated only
	 * when new Locale(lang) differs from the default locale. For example, lang "fr" against a
	 * default of fr_FR still differs, because a language-only Locale lacks the country.
	 */
	private void changeLanguage(String lang){

	    SharedPreferences myPrefs = getSharedPreferences("langPref", MODE_PRIVATE);
	    SharedPreferences.Editor prefsPrivateEditor = myPrefs.edit();
	    prefsPrivateEditor.putString("currentLanguage",lang);
	    prefsPrivateEditor.commit();

        this.currentLanguage = lang;
	    
	    Locale locale;
	    
        locale = new Locale(lang);
        
        Locale current = Locale.getDefault();
        
        if ((current == null) || (current.equals(locale) == false)) {
        	Configuration config = new Configuration();
        	config.locale = locale;
		
        	getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

	}
	
	public String getCurrentLanguage() {
		return (this.currentLanguage);
	}
	
	/**
	 * Null or unchanged languages are skipped. compareTo needs currentLanguage to be non-null,
	 * which initLanguage in onCreate ensures.
	 */
	public void setCurrentLanguage(String newLanguage) {
		if ((newLanguage != null) && (newLanguage.compareTo(this.currentLanguage) != 0)){
			this.changeLanguage(newLanguage);
		}
	}

}
