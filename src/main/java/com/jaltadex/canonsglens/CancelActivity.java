/*
 * Activity that only runs the default creation steps and sets no content view.
 */
package com.jaltadex.canonsglens;

import android.app.Activity;
import android.os.Bundle;

public class CancelActivity extends Activity {
	public static final String TAG = "CancelActivity";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
