/*
 * Adds no overrides, so every WebChromeClient callback keeps the framework's default behaviour.
 */
package com.jaltadex.canonsglens;

import android.webkit.WebChromeClient;

public class CVTWebChromeClient extends WebChromeClient {
}
