/*
 * Directory of container entries filled by CVTData.readFiles. Every file goes into a
 * case-insensitive name map, and indexed pages are also grouped by language prefix into lists kept
 * in insertion order. Index-based calls look up the current language through CanonSGLens.instance,
 * then fall back to English and then to any language present.
 */
package com.jaltadex.canonsglens;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class CVTFileList {
    /**
     * Holds the most recently constructed list.
     */
    public static CVTFileList sInstance = null;
    private Hashtable<String, ArrayList<CVTFile>> _indexedFileListDict;
    private Hashtable<String, CVTFile> _fileDict;

    public CVTFileList() {
        sInstance = this;

        this._indexedFileListDict = new Hashtable<String, ArrayList<CVTFile>>();
        this._fileDict = new Hashtable<String, CVTFile>();
    }

    public void addFile(CVTFile file, boolean indexed) {
        if(indexed == true) {
            // The prefix comes from the last path component, e.g. "/book/fr_p1.html" is filed
            // under "fr"; names with no recognizable prefix go under "en".
            String languagePrefix = CVTUtils.languagePrefixOfPath(file.get_fileName());
            if(languagePrefix == null) {
                languagePrefix = "en";
            }

            ArrayList<CVTFile> fileList = _indexedFileListDict.get(languagePrefix);
            if (fileList == null) {
                fileList = new ArrayList<CVTFile>();
                this._indexedFileListDict.put(languagePrefix, fileList);
            }
            fileList.add(file);
        }

        // Keyed by the lowercase name, so a later file whose name differs only in case replaces
        // the earlier one here, while both stay in the indexed lists.
        this._fileDict.put((file.get_fileName().toLowerCase(Locale.US)), file);
    }


    public ArrayList<CVTFile> fileListForCurrentLanguage() {
        String languagePrefix = CanonSGLens.instance.getCurrentLanguage();
        ArrayList<CVTFile> fileList = _indexedFileListDict.get(languagePrefix);
        if(fileList == null) {
            fileList = _indexedFileListDict.get("en");
        }
        if(fileList == null) {
            if(_indexedFileListDict.size() > 0) {
                // Hashtable enumeration order is unspecified, so this last fallback can pick any
                // language's list; null is returned only when no indexed file exists.
                Enumeration<ArrayList<CVTFile>> e = _indexedFileListDict.elements();
                if(e.hasMoreElements()) {
                    fileList = e.nextElement();
                }
            }
        }

        return fileList;
    }


    public String getFirstLanguagePrefix() {
        String languagePrefix = null;

        if(_indexedFileListDict.size() > 0) {
            // "First" is whichever key the Hashtable enumerates first, not the first language
            // added.
            Enumeration<String> e = _indexedFileListDict.keys();
            if(e.hasMoreElements()) {
                languagePrefix = e.nextElement();
            }
        }

        return languagePrefix;
    }


    public CVTFile getFileWithName(String name) {
        CVTFile cvtFile = null;

        if(name != null) {
            String lowerCaseFilename = name.toLowerCase(Locale.US);
            if(lowerCaseFilename != null) {
                cvtFile = _fileDict.get(lowerCaseFilename);
            }
        }

        return cvtFile;
    }

    public CVTFile objectAtIndex(int index) {
        ArrayList<CVTFile> fileList = this.fileListForCurrentLanguage();
        // Returns null when no indexed files were added; an index outside the list throws
        // IndexOutOfBoundsException.
        return fileList == null ? null : fileList.get(index);
    }

    public int indexOfFileWithName(String name) {
        int retVal = -1;

        // The search uses the language of the given name, not the current language, and compares
        // names case-sensitively. The index therefore lines up with objectAtIndex only when the
        // name's language is the one objectAtIndex resolves to.
        String languagePrefix = CVTUtils.languagePrefixOfPath(name);
        // files without a language prefix are indexed under "en"
        if(languagePrefix == null) {
            languagePrefix = "en";
        }
        ArrayList<CVTFile> fileList = _indexedFileListDict.get(languagePrefix);
        if(fileList == null) {
            return retVal;
        }
        int numItems = fileList.size();
        for(int i=0; i<numItems; i++) {
            CVTFile file = fileList.get(i);
            if(file.get_fileName().equals(name)) {
                retVal = i;
                break;
            }
        }

        return retVal;
    }

    public int indexedFileCount() {
        ArrayList<CVTFile> fileList = this.fileListForCurrentLanguage();
        return fileList.size();
    }
}
