/*
 * Tests the push alerts of CanonSGLens under Robolectric. push() hands a message to whichever
 * service the manifest registers for the Firebase messaging event. launch() starts the activity
 * with the extras that a tapped notification would carry, and alertText() reads the message of the
 * latest AlertDialog. After each push or button click, the tests idle the main looper so that
 * posted work runs before the asserts.
 */
package com.jaltadex.canonsglens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushAlertsTest {

    /** Starts as a new process would: without the receivers of screens that earlier tests left open. */
    @Before
    public void newProcess() {
        // Nulling the singleton makes the next getInstance call build a fresh manager, so every
        // receiver registered on the old one is dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Plays the push server: hands a message to the service the manifest registers for it. */
    private static void push(Bundle data) throws ClassNotFoundException {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.jaltadex.canonsglens");
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0);
        // Exactly one service must answer the event; none or several would leave the target
        // ambiguous, so the test fails here.
        assertEquals(1, services.size());
        // The class is taken by name from the manifest, so this checks the manifest registration
        // as well as the message handler.
        Class<? extends Service> cls = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
        ((FirebaseMessagingService) Robolectric.setupService(cls)).onMessageReceived(new RemoteMessage(data));
        // Runs whatever the service posted to the main thread, so its effects are visible to the
        // caller's asserts.
        ShadowLooper.idleMainLooper();
    }

    private static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value pairs, so ("a", "1", "b", "2") gives a=1 and b=2.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    private static CanonSGLens launch(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CanonSGLens.class).putExtras(extras);
        // setup() runs create, start, resume and visible, so any alert caused by the launch extras
        // is already showing on return.
        return Robolectric.buildActivity(CanonSGLens.class, intent).setup().get();
    }

    private static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null only while no AlertDialog has been shown in the current test.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void messageWhileTheAppIsOpenShowsTheAlertOnlyWithAText() throws Exception {
        // The first activity is created and destroyed, so the pushes below must reach only the
        // live one.
        Robolectric.buildActivity(CanonSGLens.class).setup().pause().stop().destroy();
        Robolectric.setupActivity(CanonSGLens.class);
        // A message without notif_msg must show no dialog at all.
        push(bundle("other", "no text"));
        assertNull(alertText());

        push(bundle("notif_msg", "New lens pages are ready."));
        assertEquals("New lens pages are ready.", alertText());
        // The second push shows the only dialog; a second dialog would mean the destroyed activity
        // still reacted.
        assertEquals("a closed screen shows none", 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void launchFromAContentUpdateNotificationShowsTheAlert() {
        launch(bundle("from", "server", "notif_op", "content_update"));
        // Because the latest dialog is read, a null here means no launch so far has shown any
        // dialog.
        assertNull("no message", alertText());
        launch(bundle("from", "server", "notif_op", "other_op", "notif_msg", "Hello"));
        assertNull("another operation", alertText());

        launch(bundle("from", "server", "notif_op", "content_update", "notif_msg", "New pages"));
        assertEquals("New pages", alertText());
    }

    @Test
    public void alertButtonsLoadTheNewContentPageOrOnlyClose() {
        CanonSGLens lens = launch(bundle("from", "server", "notif_op", "content_update", "notif_msg", "New pages"));
        // The URL loaded before any click, kept to prove that the negative button leaves the page
        // as it was.
        String shown = shadowOf(CanonSGLensTest.webView(lens)).getLastLoadedUrl();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(alert.isShowing());
        assertEquals(shown, shadowOf(CanonSGLensTest.webView(lens)).getLastLoadedUrl());

        lens = launch(bundle("from", "server", "notif_op", "content_update", "notif_msg", "New pages"));
        // The positive button must replace the page with the content-update page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("http://www.lensapp.example/android/cont_upd/com.lensapp.CanonSGLens.html",
                shadowOf(CanonSGLensTest.webView(lens)).getLastLoadedUrl());
    }
}
