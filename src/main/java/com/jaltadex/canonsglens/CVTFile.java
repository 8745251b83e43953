/*
 * One entry of the container's directory, holding the name, title, page number, type, size and
 * offset that CVTData read. It fetches its bytes on demand through
 * CVTData.instance().loadDataFile, which stores them back with set_data. The content is cached
 * after the first successful load.
 */
package com.jaltadex.canonsglens;

public class CVTFile {
    public final static String TAG = "CanonSGLens";

    /**
     * Returned by get_title; empty for support files.
     */
    private String _header = null;
    private String _fileName = null;
    private int _pageNumber = 0;
    private byte _fileType = 0;
    private int _fileSize = 0;
    private int _fileOffset = 0;
    private boolean _encrypted = false;

    private byte [] _data = null;


    public CVTFile(String header, String fileName, int pageNum, byte fileType, int fileSize, int fileOffset, boolean encrypted) {
        this._header = header;
        this._fileName = fileName;
        this._pageNumber = pageNum;
        this._fileType = fileType;
        this._fileSize = fileSize;
        this._fileOffset = fileOffset;
        this._encrypted = encrypted;
        this._data = null;
    }

    public String get_title() {
        return this._header;
    }

    public byte [] get_data() {
        // data is loaded lazily from the data file on first access
        if(this._data == null) {
            // Needs a CVTData instance whose stream is still open; if the load fails this returns
            // null, and a later call tries again.
            CVTData.instance().loadDataFile(this);
        }
        return this._data;
    }

    public void set_data(byte [] data) {
        this._data = data;
    }

    public String get_fileName() {
        return this._fileName;
    }

    public int get_pageNumber() {
        return this._pageNumber;
    }

    public byte get_fileType() {
        return this._fileType;
    }

    public int get_fileSize() {
        return this._fileSize;
    }

    public int get_fileOffset() {
        return this._fileOffset;
    }

    public boolean get_encrypted() {
        return this._encrypted;
    }
}
