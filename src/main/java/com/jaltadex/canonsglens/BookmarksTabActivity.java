package com.jaltadex.canonsglens;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

/**
 * Hosts the bookmark list plus a "done" tab that acts as a cancel button.
 */
public class BookmarksTabActivity extends TabActivity {
    public static final String TAG = "BookmarksTabActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_tab_layout);

        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab


        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, BookmarksActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("bookmarks").setIndicator("", res.getDrawable(R.drawable.ic_tab_bookmarks)).setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, CancelActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("done").setIndicator("", res.getDrawable(R.drawable.ic_tab_done)).setContent(intent);
        tabHost.addTab(spec);

        // Equal weights on both indicators split the tab bar evenly, with each icon centered.
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 40);
        param1.gravity = Gravity.CENTER;
        // Indices 0 and 1 rely on the two tabs being added above in this order.
        tabHost.getTabWidget().getChildAt(0).setLayoutParams(param1); /*SetLayoutParams for the Indecator Container*/
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 40);
        param2.gravity = Gravity.CENTER;
        tabHost.getTabWidget().getChildAt(1).setLayoutParams(param2); /*SetLayoutParams for the Indecator Container*/


        // The listener is attached after this, so the initial selection cannot trigger it.
        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabName) {
                // Selecting "done" closes the whole host with RESULT_CANCELED instead of showing
                // that tab.
                if (tabName.equalsIgnoreCase("done")) {
                    // Finish the tab host
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }
            }
        });


    }
}
