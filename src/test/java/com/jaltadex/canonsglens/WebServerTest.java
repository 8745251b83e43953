/*
 * Checks the local WebServer over real loopback HTTP. CVTWebClient first sends a WebView to the
 * server's dummy page, whose body names the first content page after url=. Content pages are then
 * fetched with their content types, and an unknown page must give 404. The server is stopped in
 * finally so its port is released even when an assert fails.
 */
package com.jaltadex.canonsglens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    @Test
    public void serverAnswersDummyPageFilesAndUnknownPathsOverLoopback() throws IOException {
        CanonSGLens lens = Robolectric.setupActivity(CanonSGLens.class);
        // the pairing CanonSGLens makes below API 11
        WebServer server = new WebServer(lens.getResources().getString(R.string.dummy_page));
        server.startServer();
        try {
            WebView webView = new WebView(lens);
            CVTWebClient client = new CVTWebClient(CVTData.instance(), webView, server.getPort());
            client.loadDummyPageForURL(null, server);
            String prefix = "http://127.0.0.1:" + server.getPort() + "/";
            assertEquals(prefix + "dummy", shadowOf(webView).getLastLoadedUrl());

            HttpURLConnection dummy = get(prefix + "dummy");
            assertEquals(200, dummy.getResponseCode());
            assertTrue(body(dummy).contains("url=" + prefix + "pages/en_01_welcome.html\""));

            // HttpURLConnection never sends the fragment, so this checks that the server ignores
            // the query string when mapping the path to a file.
            HttpURLConnection page = get(prefix + "pages/en_02_lenses.html?bm=1#top");
            assertEquals(200, page.getResponseCode());
            assertEquals("text/html", page.getContentType());
            assertTrue(body(page).contains("<h1>Choosing a lens</h1>"));
            assertEquals("text/css", get(prefix + "pages/style.css").getContentType());

            assertEquals(404, get(prefix + "pages/en_09_missing.html").getResponseCode());
        } finally {
            server.stopServer();
        }
    }

    private static HttpURLConnection get(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token; an empty body throws NoSuchElementException.
        return new Scanner(connection.getInputStream(), "utf-8").useDelimiter("\\A").next();
    }
}
