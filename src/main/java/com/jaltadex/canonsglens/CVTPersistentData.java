/*
 * Holds a CVTData and a WebServer together so both can be passed around as one object and replaced
 * through the setters; it does no work of its own.
 */
package com.jaltadex.canonsglens;

public class CVTPersistentData {
    private CVTData _cvtData = null;
    private WebServer _webServer = null;

    public CVTPersistentData(CVTData cvtData, WebServer webServer) {
        this._cvtData = cvtData;
        this._webServer = webServer;
    }

    public CVTData cvtData() {
        return _cvtData;
    }

    public void set_cvtData(CVTData _cvtData) {
        this._cvtData = _cvtData;
    }

    public WebServer webServer() {
        return _webServer;
    }

    public void set_webServer(WebServer _webServer) {
        this._webServer = _webServer;
    }
}
