/*
 * Tests the main screen and provides the helpers the other test classes use to play the WebView.
 * Robolectric's WebView fetches nothing, so fetch asks the app's client for each URL, and
 * showLastLoaded plays a load: it takes the last URL the screen sent, follows the dummy page's
 * refresh once, records the URL in the history and calls onPageFinished so the client learns the
 * current page. Tests click the page buttons and language links and check the URLs the screen
 * sends next.
 */
package com.jaltadex.canonsglens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class CanonSGLensTest {

    static WebView webView(CanonSGLens lens) {
        return (WebView) lens.findViewById(R.id.webView);
    }

    static CVTWebClient3 client(CanonSGLens lens) {
        // Works only while the screen installs a CVTWebClient3; any other client fails the cast.
        return (CVTWebClient3) shadowOf(webView(lens)).getWebViewClient();
    }

    /** What the WebView gets for url from the client, as text; null when the client has nothing. */
    static String fetch(CanonSGLens lens, String url) throws IOException {
        // Asks the client directly, the way a WebView would for each resource.
        WebResourceResponse response = client(lens).shouldInterceptRequest(webView(lens), url);
        if (response == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = response.getData();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toString("utf-8");
    }

    /** Plays the WebView: loads the last URL it was sent to, following the dummy page's refresh. */
    static String showLastLoaded(CanonSGLens lens) throws IOException {
        String url = shadowOf(webView(lens)).getLastLoadedUrl();
        String page = fetch(lens, url);
        // Only the dummy page redirects, and only one hop is followed.
        if (url.endsWith("/dummy")) {
            url = page.replaceFirst("(?s).*url=([^\"]*)\".*", "$1");
            page = fetch(lens, url);
        }
        // Records the URL as the WebView would, before onPageFinished tells the client the page is
        // shown.
        shadowOf(webView(lens)).pushEntryToHistory(url);
        client(lens).onPageFinished(webView(lens), url);
        return page;
    }

    @Test
    public void launchRedirectsFromDummyPageToFirstEnglishPage() throws IOException {
        // Cleared first so the subscription check reads only this launch's log.
        ShadowLog.clear();
        CanonSGLens lens = Robolectric.setupActivity(CanonSGLens.class);

        // A launch first loads the dummy page and lets its refresh pick the page.
        assertEquals("cvt://cvt.com/dummy", shadowOf(webView(lens)).getLastLoadedUrl());
        String dummy = fetch(lens, "cvt://cvt.com/dummy");
        assertTrue(dummy, dummy.contains("content=\"0;url=cvt://cvt.com/pages/en_01_welcome.html\""));
        String page = showLastLoaded(lens);
        assertTrue(page, page.contains("<h1>Welcome</h1>"));
        // Support files get the MIME type of their extension.
        assertEquals("text/css", client(lens).shouldInterceptRequest(webView(lens), "cvt://cvt.com/pages/style.css").getMimeType());
        assertEquals("pages/en_01_welcome.html", client(lens).get_currentMainFile().get_fileName());
        boolean subscribed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any log line naming the update topic counts as the subscription.
            subscribed |= item.msg.contains("content_updates_com.123di.CanonSGLens");
        }
        assertTrue(subscribed);
    }

    @Test
    public void pageButtonsMoveThroughIndexedPagesAndBackFromSupportingPage() throws IOException {
        CanonSGLens lens = Robolectric.setupActivity(CanonSGLens.class);
        showLastLoaded(lens);

        lens.findViewById(R.id.nextPageButton).performClick();
        assertTrue(showLastLoaded(lens).contains("<h1>Choosing a lens</h1>"));
        lens.findViewById(R.id.nextPageButton).performClick();
        // Page index 2 is the last of three, so the third click changes nothing.
        lens.findViewById(R.id.nextPageButton).performClick();
        assertTrue("stays on the last page", showLastLoaded(lens).contains("<h1>Lens care</h1>"));
        lens.findViewById(R.id.prevPageButton).performClick();
        // URLs from the page buttons carry no query, unlike bookmark loads.
        assertEquals("cvt://cvt.com/pages/en_02_lenses.html", shadowOf(webView(lens)).getLastLoadedUrl());
        showLastLoaded(lens);

        // the glossary is a supporting page; the sample data says next page returns to the indexed page
        client(lens).onPageFinished(webView(lens), "cvt://cvt.com/pages/en_glossary.html");
        lens.findViewById(R.id.nextPageButton).performClick();
        assertEquals("cvt://cvt.com/pages/en_02_lenses.html", shadowOf(webView(lens)).getLastLoadedUrl());

        lens.findViewById(R.id.prevViewButton).performClick();
        // The back-view button uses the WebView's own history, counted by the shadow.
        assertEquals(1, shadowOf(webView(lens)).getGoBackInvocations());
    }

    @Test
    public void languageLinkLoadsFrenchTwinOfCurrentPage() throws IOException {
        CanonSGLens lens = Robolectric.setupActivity(CanonSGLens.class);
        // before any page has finished loading, the link only switches the language
        assertTrue(client(lens).shouldOverrideUrlLoading(webView(lens), "cvt://cvt.com/cmd_lang_de"));
        assertEquals("de", lens.getCurrentLanguage());
        assertEquals("cvt://cvt.com/dummy", shadowOf(webView(lens)).getLastLoadedUrl());
        String page = showLastLoaded(lens);
        // German has no pages, so the English page is shown; its link to French is what the next
        // step follows.
        assertTrue(page.contains("href=\"/cmd_lang_fr\""));

        assertTrue(client(lens).shouldOverrideUrlLoading(webView(lens), "cvt://cvt.com/cmd_lang_fr"));
        assertEquals("fr", lens.getCurrentLanguage());
        // Switching to French loads the French twin of the current page, Welcome.
        assertTrue(showLastLoaded(lens).contains("<h1>Bienvenue</h1>"));
        lens.findViewById(R.id.nextPageButton).performClick();
        // The buttons now walk the French pages by the same index.
        assertEquals("cvt://cvt.com/pages/fr_02_lenses.html", shadowOf(webView(lens)).getLastLoadedUrl());
        assertEquals("other links are left to the WebView", false,
                client(lens).shouldOverrideUrlLoading(webView(lens), "cvt://cvt.com/pages/fr_glossary.html"));
    }

    /**
     * The device locale is German, for which the data holds no pages.
     */
    @Test
    @Config(qualifiers = "de")
    public void deviceLanguageWithoutPagesGetsTheEnglishPages() throws IOException {
        CanonSGLens lens = Robolectric.setupActivity(CanonSGLens.class);

        // The current language follows the device even though the pages fall back to English.
        assertEquals("de", lens.getCurrentLanguage());
        assertTrue(showLastLoaded(lens).contains("<h1>Welcome</h1>"));
        lens.findViewById(R.id.nextPageButton).performClick();
        assertEquals("cvt://cvt.com/pages/en_02_lenses.html", shadowOf(webView(lens)).getLastLoadedUrl());
    }

    @Test
    public void rotationLaysBarBesideThePageInLandscapeAndAcrossItInPortrait() {
        ActivityController<CanonSGLens> controller = Robolectric.buildActivity(CanonSGLens.class).setup();
        CanonSGLens lens = controller.get();
        LinearLayout outer = (LinearLayout) lens.findViewById(R.id.outerLayout);
        LinearLayout bar = (LinearLayout) lens.findViewById(R.id.innerLayout);
        assertEquals(LinearLayout.VERTICAL, outer.getOrientation());

        // "+land" changes only the orientation; configurationChange then delivers the new
        // configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(lens.getResources().getConfiguration());
        // The same instance means the activity handles the change itself instead of being
        // recreated.
        assertTrue("not recreated", lens == controller.get());
        assertEquals(LinearLayout.HORIZONTAL, outer.getOrientation());
        assertEquals(LinearLayout.VERTICAL, bar.getOrientation());
        // In landscape the bar is a vertical column with a fixed width of 40; in portrait that
        // fixed size moves to its height.
        assertEquals(40, bar.getLayoutParams().width);

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(lens.getResources().getConfiguration());
        assertEquals(LinearLayout.VERTICAL, outer.getOrientation());
        assertEquals(40, bar.getLayoutParams().height);
    }

    @Test
    public void newLaunchOpensThePageShownBeforeThePause() throws IOException {
        ActivityController<CanonSGLens> controller = Robolectric.buildActivity(CanonSGLens.class).setup();
        CanonSGLens lens = controller.get();
        showLastLoaded(lens);
        lens.findViewById(R.id.nextPageButton).performClick();
        showLastLoaded(lens);
        // Going through pause, stop and destroy stores the current page for the next launch.
        controller.pause().stop().destroy();

        CanonSGLens again = Robolectric.setupActivity(CanonSGLens.class);
        assertTrue(showLastLoaded(again).contains("<h1>Choosing a lens</h1>"));
        // The new instance restores page index 1 as well as its URL.
        assertEquals(1, client(again).get_pageIndex());
    }
}
