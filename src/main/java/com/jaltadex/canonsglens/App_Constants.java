/*
 * Holds the app identifier string and the activateFB hook that activities call on resume.
 */
package com.jaltadex.canonsglens;

import android.content.Context;

public class App_Constants {
		
	public static final String APP_ID = "com.123di.CanonSGLens";
	

    public static void activateFB(Context context) {
    }
	
}
