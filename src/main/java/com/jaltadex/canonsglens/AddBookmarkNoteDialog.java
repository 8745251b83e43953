/*
 * Activity that shows the add-bookmark-note layout and calls App_Constants.activateFB each time it
 * resumes.
 */
package com.jaltadex.canonsglens;

import android.app.Activity;
import android.os.Bundle;

public class AddBookmarkNoteDialog extends Activity {	
	

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_add_bookmark_note);

	}
	
	@Override
	public void onResume(){
		super.onResume();
		App_Constants.activateFB(this);
	}


}
