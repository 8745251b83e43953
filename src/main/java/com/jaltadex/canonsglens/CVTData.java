/*
 * Parses a packed book container from an input stream. readFile checks marker ints and header
 * fields and keeps a 32-byte key whose first 16 bytes decrypt strings. It then fills a table of
 * contents and a CVTFileList directory of page and support-file entries. File contents are not
 * read at that point: loadDataFile later rewinds the same stream to its initial mark and skips to
 * an entry's offset, so the stream must stay open and mark-capable for as long as files are
 * loaded. The last constructed instance is published through instance(), which CVTFile relies on
 * for lazy loading, and page changes are broadcast to Observable listeners.
 */
package com.jaltadex.canonsglens;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CVTData extends Observable {
    private static final String TAG = "CVTData";
    private InputStream _inputStream = null;
    private DataInputStream _dataInputStream = null;

    private ArrayList<Hashtable<String, String>> _tocList;
    private CVTFileList _fileList;

    private int _fileVersion = 0;
    private int _currentBookmarksTab = 0;
    private String _savedCurrentPage = null;
    private byte _ceDisabled = 0;
    private byte _nextPageReturnsToIndexedPageFromSupportingPages = 0;

    private Bookmarks _bookmarks = null;
    private Notes _notes = null;

    /**
     * Set by every constructor call, so instance() returns the most recently constructed CVTData,
     * or null before any exists.
     */
    private static CVTData _fsInstance;

    /**
     * Filled from the 32 bytes that follow the header; decryptData uses only its first 16 as the
     * AES key.
     */
    private byte[] _imageKey;

    /**
     * Cipher, key and IV spec are built once on the first decryptData call and reused under this
     * object's lock.
     */
    private Cipher _cipher = null;
    private byte[] _iv = {22, 44, 66, 88, 11, 33, 55, 77, 99, 0, 13, 57, 98, 64, 21, 22};
    private IvParameterSpec _ivSpec = null;
    private SecretKeySpec _key = null;


    public CVTData(InputStream istream) {
        _fsInstance = this;

        this._tocList = new ArrayList<Hashtable<String, String>>();
        this._fileList = new CVTFileList();

        initInputStream(istream);
    }


    public static CVTData instance() {
        return _fsInstance;
    }

    public void initInputStream(InputStream istream) {
        this._inputStream = istream;
        this._dataInputStream = new DataInputStream(_inputStream);
        if(!this._dataInputStream.markSupported()) {
            Log.v(TAG, "_dataInputStream markSupported == false");
        }
        else {
            // Marking before any read means every later reset() returns to the stream's start, so
            // directory offsets given to loadDataFile count from there. If marking is unsupported,
            // only a log line is written, later resets throw, and loaded data ends up null.
            this._dataInputStream.mark(Integer.MAX_VALUE);
        }
    }

    public void closeDownInputStream() {
        try {
            this._dataInputStream.close();
            // After this, readFile and loadDataFile need a new initInputStream call before they
            // can read again.
            this._dataInputStream = null;
            this._inputStream = null;
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }


    public CVTFileList get_cvtFileList() {
        return this._fileList;
    }

    public ArrayList<Hashtable<String, String>> get_tocList() {
        return _tocList;
    }

    public Bookmarks get_bookmarks(Context context) {
        // Created on the first request using that call's Context; later Contexts are ignored
        // because the same instance is returned.
        if(_bookmarks == null) {
            _bookmarks = new Bookmarks(context);
        }
        return _bookmarks;
    }

    public void saveBookmarks(Context context) {
        // Only bookmarks that were requested at least once are written.
        if(_bookmarks != null) {
            _bookmarks.writeToFile(context);
        }
    }

    public Notes get_notes(Context context) {
        if(_notes == null) {
            _notes = new Notes(context);
        }
        return _notes;
    }

    public void saveNotes(Context context) {
        // Only notes that were requested at least once are written.
        if(_notes != null) {
            _notes.writetToFile(context);
        }
    }

    public void readFile() {
        try {

            // Header layout, in read order: a marker int, a version int, a
            // content-encryption-disabled byte and an encryption version byte. A wrong marker
            // stops parsing with only a log line, leaving the lists empty.
            int sentenal = this._dataInputStream.readInt();

            if(sentenal != 0xDEADBEEF) {
                Log.v(TAG, "sentenal != correct val: " + sentenal);
            }
            else {
                this._fileVersion = this._dataInputStream.readInt();

                // A mismatched version is only logged; parsing continues.
                if (this._fileVersion != 123456) {
                    Log.v(TAG, "_fileVersion != 123456");
                }
                // Zero means strings and page files are AES-decrypted; any other value means they
                // are stored as plain bytes.
                this._ceDisabled = this._dataInputStream.readByte();
                byte encryption_version = this._dataInputStream.readByte();

                // only encryption version 2 is supported
                if (encryption_version == 2) {
                    byte isNotSecureFile = this._dataInputStream.readByte();
                    // This int is read only to advance past it.
                    this._dataInputStream.readInt();
                    if (isNotSecureFile != 0) {
                        // The extra byte is present only when the preceding flag is non-zero, so
                        // every later field shifts by one byte depending on that flag.
                        this._nextPageReturnsToIndexedPageFromSupportingPages = this._dataInputStream.readByte();
                    }

                    this._imageKey = new byte[32];
                    this._dataInputStream.read(this._imageKey);

                    sentenal = this._dataInputStream.readInt();

                    if(sentenal != 0xDEADBEEF) {
                        Log.v(TAG, "sentenal != correct val: " + sentenal);
                    }
                    else {
                        // The TOC must be read before the file directory because both are consumed
                        // in sequence from the same stream with no offsets.
                        readTOC();
                        readFiles();
                        // A trailing marker closes the directory; a mismatch is only logged and
                        // the entries already added are kept.
                        sentenal = this._dataInputStream.readInt();
                        if (sentenal != 0xDEADBEEF) {
                            Log.v(TAG, "sentenal != correct val: " + sentenal);
                        }
                    }
                }
            }
        }
        catch(IOException e) {
            // Any read error, including a truncated stream, ends parsing, and the entries read so
            // far stay in the lists.
            e.printStackTrace();
        }
    }


    private void readTOC() throws IOException {
        // Each entry is two length-prefixed strings, URL then title, stored in file order. A count
        // of zero or less adds nothing.
        int numItems = this._dataInputStream.readInt();

        for(int itemNum=0; itemNum < numItems; itemNum++) {
            String url = readStringEncrypted();
            String title = readStringEncrypted();

            Hashtable<String, String> tocItem = new Hashtable<String, String>();
            tocItem.put("url", url);
            tocItem.put("title", title);

            this._tocList.add(tocItem);
        }
    }

    private void readFiles() throws IOException {
        boolean encrypted;
        // This directory-wide flag is true only when the header byte left content encryption
        // enabled.
        if(this._ceDisabled == 0) {
            encrypted = true;
        }
        else {
            encrypted = false;
        }

        // First section: indexed pages, which also go into the per-language page lists. Each
        // record is a display name, a file name, a page number int, a type byte, a size int and an
        // offset int.
        int numItems = this._dataInputStream.readInt();
        for(int itemNum=0; itemNum < numItems; itemNum++) {

            String displayName = readStringEncrypted();
            String fileName = readStringEncrypted();
            int pageNumber = this._dataInputStream.readInt();
            byte fileType = this._dataInputStream.readByte();
            int fileSize = this._dataInputStream.readInt();
            int fileOffset = this._dataInputStream.readInt();

            CVTFile cvtFile = new CVTFile(displayName, fileName, pageNumber, fileType, fileSize, fileOffset, encrypted);

            this._fileList.addFile(cvtFile, true);
        }

        // The second section uses the same record layout, but its pages can only be reached by
        // name, not by index.
        numItems = this._dataInputStream.readInt();
        for(int itemNum=0; itemNum < numItems; itemNum++) {

            String displayName = readStringEncrypted();
            String fileName = readStringEncrypted();
            int pageNumber = this._dataInputStream.readInt();
            byte fileType = this._dataInputStream.readByte();
            int fileSize = this._dataInputStream.readInt();
            int fileOffset = this._dataInputStream.readInt();

            CVTFile cvtFile = new CVTFile(displayName, fileName, pageNumber, fileType, fileSize, fileOffset, encrypted);

            this._fileList.addFile(cvtFile, false);
        }


        // Third section: support files. Their records have no display name or page number, so they
        // get an empty title and page 0.
        numItems = _dataInputStream.readInt();
        for(int itemNum=0; itemNum < numItems; itemNum++) {

            String fileName = readStringEncrypted();
            byte fileType = _dataInputStream.readByte();
            int fileSize = _dataInputStream.readInt();
            int fileOffset = _dataInputStream.readInt();

            boolean encryptThis = encrypted;

            // only css and js support files are stored encrypted
            if(encryptThis) {
                String fileNameLower = fileName.toLowerCase();
                if (!fileNameLower.endsWith(".css") && !fileNameLower.endsWith(".js")) {
                    encryptThis = false;
                }
            }

            CVTFile cvtFile = new CVTFile("", fileName, 0, fileType, fileSize, fileOffset, encryptThis);
            this._fileList.addFile(cvtFile, false);
        }
    }

    private String readStringEncrypted() throws IOException {
        String retVal = "";
        // The first int only says whether a string is present; the second gives the number of
        // bytes actually stored. A first value of zero or less consumes nothing more and yields
        // "".
        int strLen = _dataInputStream.readInt();

        if(strLen > 0) {
            int encryptedLen = _dataInputStream.readInt();

            byte [] encData = readBytes(encryptedLen);

            if(this._ceDisabled != 0) {
                // The bytes become a String using the platform default charset.
                retVal = new String(encData);
            }
            else {
                byte [] result = decryptData(encData);
                // A failed decryption also yields "", and parsing continues with the next field.
                if(result != null) {
                    retVal = new String(result);
                }
            }
        }
        return retVal;
    }

    private byte[] readBytes(int len) throws IOException {
        if(len < 0) {
            throw new IOException("invalid length: " + len);
        }
        // The starting capacity is capped so a large or corrupt length does not allocate the whole
        // buffer up front; the buffer grows only as bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] chunk = new byte[8192];
        int remaining = len;
        // Example: len 20000 reads chunks of 8192, 8192 and 3616. Reaching the end of the stream
        // stops the loop early and returns the shorter array instead of failing.
        while(remaining > 0) {
            int n = _dataInputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            if(n < 0) {
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public static String mimeTypeForURLString(String urlStr) {
        // Suffix checks are case-sensitive, so "PAGE.HTML" or an unknown extension returns an
        // empty string; a null argument throws NullPointerException.
        String contentType = "";
        if(urlStr.endsWith(".gif")) {
            contentType = "image/gif";
        }
        else if( urlStr.endsWith(".jpg")) {
            contentType = "image/jpeg";
        }
        else if(urlStr.endsWith(".jpeg")) {
            contentType = "image/jpeg";
        }
        else if(urlStr.endsWith(".html")) {
            contentType = "text/html";
        }
        else if(urlStr.endsWith(".htm")) {
            contentType = "text/html";
        }
        else if(urlStr.endsWith(".css")) {
            contentType = "text/css";
        }
        else if(urlStr.endsWith(".js")) {
            contentType = "text/javascript";
        }
        else if(urlStr.endsWith(".png")) {
            contentType = "image/png";
        }
        else if(urlStr.endsWith(".swf")) {
            contentType = "application/x-shockwave-flash";
        }
        return contentType;
    }


    private byte [] decryptData(byte [] encryptedData) {
        byte [] result = null;

        // Locking on this serializes with loadDataFile, which holds the same lock when it calls
        // here, so two threads never use the cipher state at once.
        synchronized(this) {
            if(this._cipher == null) {
                // Only the first 16 of the 32 key bytes are used, giving a 128-bit AES key; the
                // transformation string is also passed as the key's algorithm name.
                this._key = new SecretKeySpec(_imageKey, 0, 16, "AES/CBC/PKCS7Padding");

                try {
                    this._ivSpec = new IvParameterSpec(_iv);
                    this._cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                }
                catch(NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                catch(NoSuchPaddingException e) {
                    e.printStackTrace();
                }
            }

            try {
                // The cipher is re-initialized with the same key and IV on every call, so each
                // buffer decrypts independently of earlier ones.
                this._cipher.init(Cipher.DECRYPT_MODE, _key, _ivSpec);
                result = this._cipher.doFinal(encryptedData);
            }
            catch(IllegalBlockSizeException e) {
                // Every crypto failure is printed and swallowed, leaving result null for the
                // caller to treat as missing data.
                e.printStackTrace();
            }
            catch(BadPaddingException e) {
                e.printStackTrace();
            }
            catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    public void loadDataFile(CVTFile file) {
        int offset = file.get_fileOffset();

        try {
            synchronized(this) {
                // reset() returns to the mark set in initInputStream, then skipBytes moves to the
                // entry's offset. Holding the lock stops another thread from moving the shared
                // stream between these steps and the reads below.
                this._dataInputStream.reset();
                this._dataInputStream.skipBytes(offset);
                int fileSentenal = this._dataInputStream.readInt();
                // Each stored file starts with a marker int; a mismatch is only logged and reading
                // continues from that position.
                if (fileSentenal != 0xABCD) {
                    Log.i(TAG, "fileSentenal != correct val for file: " + file.get_fileName() + ", val:" + fileSentenal + ", offset: " + offset);
                }

                if (file.get_encrypted()) {
                    // Encrypted entries use the same two-length framing as readStringEncrypted.
                    int strLen = _dataInputStream.readInt();

                    if (strLen > 0) {
                        int encryptedLen = _dataInputStream.readInt();

                        byte[] encData = readBytes(encryptedLen);

                        if (this._ceDisabled != 0) {
                            file.set_data(encData);
                        } else {
                            byte[] result = decryptData(encData);
                            // If decryption fails or the stored length is zero, _data stays unset,
                            // so the next CVTFile.get_data call tries the load again.
                            if (result != null) {
                                file.set_data(result);
                            }
                        }
                    }
                }
                else {
                    // Plain entries are a length int followed by that many raw bytes; a negative
                    // length is logged and then rejected by readBytes.
                    int decompressedSize = this._dataInputStream.readInt();
                    if (file.get_encrypted() == true) {
                        decompressedSize = this._dataInputStream.readInt();
                    }

                    if (decompressedSize < 0) {
                        Log.v(TAG, "loadDataFile compressedSize < 0: " + decompressedSize + ", file: " + file.get_fileName());
                    }

                    byte[] buffer = readBytes(decompressedSize);

                    file.set_data(buffer);
                }
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            // On a read error the file's data is cleared to null, so a later get_data call
            // retries.
            file.set_data(null);
        }

    }

    public byte get_nextPageReturnsToIndexedPageFromSupportingPages() {
        return this._nextPageReturnsToIndexedPageFromSupportingPages;
    }

    public int get_currentBookmarksTab() {
        return this._currentBookmarksTab;
    }

    public void set_currentBookmarksTab(int tab) {
        this._currentBookmarksTab = tab;
    }

    public String get_savedCurrentPage() {
        return this._savedCurrentPage;
    }

    public void set_savedCurrentPage(String page) {
        this._savedCurrentPage = page;

        // setChanged is required, or notifyObservers does nothing; observers receive the string
        // "pageChanged" as the argument.
        this.setChanged();
        this.notifyObservers("pageChanged");
        this.clearChanged();
    }
}
