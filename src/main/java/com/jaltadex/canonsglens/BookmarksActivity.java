/*
 * Lists bookmark titles from the shared Bookmarks object held by CVTData, after first re-resolving
 * them for the current language. A tap returns a "loadPage" intent carrying the url, tagged with
 * bm=1, and the page index, then finishes; a long press asks before deleting. Deletions change
 * only the in-memory list, since this activity never calls writeToFile.
 */
package com.jaltadex.canonsglens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

public class BookmarksActivity extends ListActivity  {
    public static final String TAG = "BookmarksActivity";

    private ArrayList<Hashtable<String, Object>> _bookmarksList=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure the latest bookmarks are available
        CVTData.instance().get_bookmarks(getApplicationContext()).convertBookmarksToCurrentLanguage(getApplicationContext());

        // The adapter uses the same list object that Bookmarks holds, so a bookmark deleted
        // through Bookmarks leaves the list too.
        _bookmarksList = CVTData.instance().get_bookmarks(getApplicationContext()).get_dataSource();

        SimpleAdapter sAdapter = new SimpleAdapter(this, _bookmarksList, android.R.layout.simple_list_item_1,
                new String[] {"title"}, new int[] {android.R.id.text1});
        setListAdapter(sAdapter);

        final Activity activity = this;

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id) {
                final int position = pos;
                Hashtable<String, Object> dic = _bookmarksList.get(position);
                if (dic != null) {
                    final String title = (String) dic.get("title");
                    new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.delete_bookmark))
                            .setMessage(getResources().getString(R.string.delete) + " \"" + title + "\"?")
                            .setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deleting through Bookmarks rather than the list sets _dirty;
                                    // notifyDataSetChanged then redraws from the shared list.
                                    CVTData.instance().get_bookmarks(getApplicationContext()).deleteItemAtIndex(position);
                                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();

                                }
                            }
                            )
                            .setNegativeButton(getResources().getString(R.string.cancel), null)
                            .show();
                }

                // Returning true consumes the long press, so onListItemClick does not also fire
                // for it.
                return true;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes _bookmarksList directly, which works because the adapter shows that
        // same list in order.
        Hashtable<String, Object> dic = _bookmarksList.get(position);
        if(dic != null) {
            String url = (String)dic.get("url");
            // have an indicator that lets the App know that the url came from bookmarks:
            if(-1 == url.indexOf("?")) {
                url += "?bm=1";
            }
            else{
                url += "&bm=1";
            }
            Integer pageIndexInt = (Integer)dic.get("page");
            int pageIndex = pageIndexInt.intValue();

            // The url travels as the scheme-specific part of a "loadPage" Uri, with the 0-based
            // page index as the "pageIndex" extra.
            Intent resultIntent = new Intent("loadPage", Uri.fromParts("loadPage", url, ""));
            resultIntent.putExtra("pageIndex", pageIndex);
            // Inside BookmarksTabActivity this activity is a tab, so getParent is non-null and the
            // result is set on the tab host so it reaches the caller.
            if(getParent() == null) {
                setResult(Activity.RESULT_OK, resultIntent);
            }
            else {
                getParent().setResult(Activity.RESULT_OK, resultIntent);
            }
            finish();
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        // Same activateFB call that AddBookmarkNoteDialog makes on resume.
        App_Constants.activateFB(this);
    }

}
