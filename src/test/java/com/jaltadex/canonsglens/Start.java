/*
 * Finds the launcher activity through the package manager instead of naming it, then casts it to
 * CanonSGLens, which throws if the manifest points elsewhere. CanonSGLensTest helpers render the
 * last loaded page and read the client's current URL.
 */
package com.jaltadex.canonsglens;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: launches the manifest's launcher activity,
 * plays the WebView's part for the page it is sent to, and prints that page as text.
 * Not one of the tests; run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jaltadex.canonsglens");
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        CanonSGLens lens = (CanonSGLens) Robolectric.buildActivity(main, launcher).setup().get();

        String page = CanonSGLensTest.showLastLoaded(lens);
        System.out.println(lens.getString(R.string.app_name) + " shows " + CanonSGLensTest.client(lens).get_currentURL());
        // Tags become spaces and runs of whitespace collapse, so "<p>Hi</p> <p>there</p>" prints
        // as "Hi there".
        System.out.println(page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
    }
}
