/*
 * Keeps the user's bookmarks as an in-memory list of title/url/page tables, loaded from the
 * private file "bmrk" when constructed and saved back by writeToFile only after a change. Loading
 * always ends in convertBookmarksToCurrentLanguage, which seeds the list from the table of
 * contents while _convertedTOC is false, and otherwise rewrites each url and title when the app
 * language differs from the stored one. Both paths resolve a url by trying the current language,
 * then English, then the file list's first language. Mutators only set _dirty; nothing reaches
 * disk until writeToFile runs.
 */
package com.jaltadex.canonsglens;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class Bookmarks {
	public static final String TAG = "CanonSGLens";

	/**
	 * Set by every change to the list or the language; writeToFile does nothing while it is false
	 * and clears it only after the rename succeeds.
	 */
	private boolean _dirty = false;
	/**
	 * Persisted flag: once true, the TOC seed is not run again for this file.
	 */
	private boolean _convertedTOC = false;
	/**
	 * Language prefix the stored urls and titles were last resolved for.
	 */
	private String _currentLanguage = new String("en");
	/**
	 * Each entry maps "title" and "url" to Strings and "page" to an Integer page index.
	 */
	private ArrayList<Hashtable<String, Object>> _dataSource = new ArrayList<Hashtable<String,Object>>();
	
	/**
	 * Loads at once, and loading resolves languages, so CVTData and CanonSGLens.instance must be
	 * ready before construction.
	 */
	Bookmarks(Context context){
		readFromFile(context);	
	}
	
	public void addBookmark(String label, String url, int pageOrderIndex){
		Hashtable<String,Object> dic = new Hashtable<String,Object>();
		dic.put("title", label);
		dic.put("url", url);
		dic.put("page", new Integer(pageOrderIndex));
		// contains uses Hashtable equality, so an entry is a duplicate only when title, url and
		// page all match; the same url with page 3 and page 4 gives two bookmarks. A null label or
		// url makes Hashtable.put throw NullPointerException.
		if(!_dataSource.contains(dic)) {
			_dataSource.add(dic);
			_dirty = true;
		}
	}
	
	public boolean hasBookmark(String label, String url, int pageOrderIndex) {
		Hashtable<String,Object> dic = new Hashtable<String,Object>();
		dic.put("title", label);
		dic.put("url", url);
		dic.put("page", new Integer(pageOrderIndex));
		return _dataSource.contains(dic);
	}
	
	public void deleteItemAtIndex(int index){
		// Only the upper bound is checked; a negative index reaches ArrayList.remove and throws
		// IndexOutOfBoundsException.
		if(_dataSource.size() > index) {
			_dataSource.remove(index);
			_dirty = true;
		}
	}
	
	public void moveRow(int fromIndex, int toIndex){
		if(_dataSource.size() > fromIndex && _dataSource.size() > toIndex) {
			// toIndex applies to the list after removal: for [A,B,C], moveRow(0,2) removes A
			// giving [B,C], then inserts at 2 giving [B,C,A].
			_dataSource.add(toIndex, _dataSource.remove(fromIndex));
			_dirty = true;
		}
	}
	
	/**
	 * Entries are appended to the current list rather than replacing it. A missing file leaves
	 * _convertedTOC false so the TOC import runs; a truncated file keeps the entries read before
	 * the IOException.
	 */
	public void readFromFile(Context context) {
		String fileName = "bmrk";
		int formatVersion = 0;
		_dirty = false;
		try {
			FileInputStream fis = context.openFileInput(fileName); 
			if(fis != null) {
				DataInputStream ds = new DataInputStream(fis);
				if(ds != null) {
					try {
						formatVersion = ds.readInt();
						// Version 2 puts the TOC flag and language ahead of the entries; a version
						// 1 file has only entries, so the TOC import runs again and addBookmark
						// skips exact duplicates.
						if(formatVersion >= 2) {
							_convertedTOC = ds.readBoolean();
							_currentLanguage = ds.readUTF();
						}
						if(formatVersion >= 1) {
							int count = ds.readInt();
							while(count-- > 0) {
								String title = ds.readUTF();
								String url = ds.readUTF();
								int page = ds.readInt();
								
								Hashtable<String,Object> dic = new Hashtable<String,Object>();
								dic.put("title", title);
								dic.put("url", url);
								dic.put("page", new Integer(page));
								_dataSource.add(dic);
							}
						}
					} catch (IOException e) {
					} finally {
						try { fis.close(); } catch (IOException e) { }
					}
				}
			}
		} catch (FileNotFoundException e) {
		} 
		
		// Runs even when the file is missing or unreadable, which is how an absent file leads to
		// the TOC seed.
		convertBookmarksToCurrentLanguage(context);
	}

	public void writeToFile(Context context) {
		String fileName = "bmrk";
		if(_dirty) {
			try {
				// Written to "bmrk.tmp" and renamed over "bmrk" once complete, so a failed write
				// leaves the saved bookmarks as they were.
				FileOutputStream fos = context.openFileOutput(fileName + ".tmp", 0);
				if(fos != null) {
					DataOutputStream ds = new DataOutputStream(fos);
					if(ds != null) {
						try {
							ds.writeInt(2);	// file format version
							ds.writeBoolean(_convertedTOC);
							ds.writeUTF(_currentLanguage);
							
							// Bookmarks data:
							{
								int count = _dataSource.size();
								ds.writeInt(count);
								Hashtable<String,Object> dic;
								String data;
								for(int i=0; i<count; i++) {
									dic = _dataSource.get(i);
									data = (String)dic.get("title");
									// writeUTF throws UTFDataFormatException for a string over
									// 65535 encoded bytes; that IOException is swallowed, the
									// rename is skipped and the list stays dirty.
									ds.writeUTF(data);
									data = (String)dic.get("url");
									ds.writeUTF(data);
									Integer intData = (Integer)dic.get("page");
									ds.writeInt(intData);
								}
							}
							
							// Trailing int that readFromFile never reads back.
							ds.writeInt(0x010D);
							ds.flush();
							ds.close();
							
							// If the rename fails _dirty stays true, so the next call writes the
							// whole file again.
							if(context.getFileStreamPath(fileName + ".tmp").renameTo(context.getFileStreamPath(fileName))) {
								_dirty = false;
							}
						} catch (IOException e) {
						} finally {
							try { fos.close(); } catch (IOException e) { }
						}
					}
				}
			} catch (FileNotFoundException e) {
			} 
		}
	}
	
	/**
	 * Returns the live list, not a copy; changes made through it skip _dirty and are saved only
	 * along with some later change.
	 */
	public ArrayList<Hashtable<String, Object>> get_dataSource() {
		return _dataSource;
	}

	/**
	 * Runs once per file, since _convertedTOC is set even when no TOC entry resolves. It does not
	 * save, so the seeded entries reach disk only when writeToFile is called.
	 */
	private void importTOC(Context context) {
		if(!_convertedTOC) {
			ArrayList<Hashtable<String, String>>  tocList = CVTData.instance().get_tocList();
			CVTFileList fileList = CVTData.instance().get_cvtFileList();
			String languagePrefix = CanonSGLens.instance.getCurrentLanguage();
			String firstLanguage = fileList.getFirstLanguagePrefix();

			int numTOCItems = tocList.size();
			for(int tocIndex=0; tocIndex<numTOCItems; tocIndex++) {
				String url = tocList.get(tocIndex).get("url");
				String urlForCurrentLanguage = CVTUtils.pathWithCurrentLanguageForPath(url);
				CVTFile file = null;
				if(urlForCurrentLanguage != null) {
					file = fileList.getFileWithName(urlForCurrentLanguage);					
				}
				// If the current language is not US (English), and file for current language is null
				// try using english language
				if(file == null) {
					// English US:
					urlForCurrentLanguage = null;
					String enURL = CVTUtils.pathWithEnglishLanguageForPath(url);
					if(enURL != null) {
						file = fileList.getFileWithName(enURL);
						if(file != null) {
							urlForCurrentLanguage = enURL;
						}
					}
				}
				// If the current language is not US (English), and en-US failed,
				// try using the first language:
				if(file == null && firstLanguage != null && !firstLanguage.equals("us")) {
					String enURL = CVTUtils.pathWithSpecificLanguageForPath(firstLanguage, url);
					if(enURL != null) {
						file = fileList.getFileWithName(enURL);
						if(file != null) {
							urlForCurrentLanguage = enURL;
						}
					}
				}
				if(file == null || urlForCurrentLanguage == null) {
					Log.i(TAG, "file not found for original url: " + url + ", current language url: " + urlForCurrentLanguage + ", language: " + languagePrefix);
				}
				else {
					String label = file.get_title();
					// File page numbers start at 1 and bookmark indices at 0, so page 5 is stored
					// as 4.
					int pageOrderIndex = file.get_pageNumber() - 1;
					addBookmark(label, urlForCurrentLanguage, pageOrderIndex);					
				}
			}
			_dirty = true;
			_convertedTOC = true;
		}
	}
	
	/**
	 * A null current or stored language skips conversion. Bookmarks whose url resolves in no
	 * language keep their old title and url; the page index is never changed.
	 */
	public synchronized void convertBookmarksToCurrentLanguage(Context context) {
		if(!_convertedTOC) {
			// the TOC has not been imported yet (e.g. no Bookmarks file is in place),
			// so we use the TOC to create the initial bookmarks list:
			importTOC(context);
		}
		else {
			String languagePrefix = CanonSGLens.instance.getCurrentLanguage();	// get the current language
			if(languagePrefix != null && _currentLanguage != null && !languagePrefix.equals(_currentLanguage)) {
				CVTFileList fileList = CVTData.instance().get_cvtFileList();
				String firstLanguage = fileList.getFirstLanguagePrefix();
				int numBookmarks = _dataSource.size();
				for(int index=0; index<numBookmarks; index++) {
					Hashtable<String,Object> dic;

					dic = _dataSource.get(index);
					
					String url = (String)dic.get("url");
					if(url != null) {
						CVTFile file = null;
						String urlForCurrentLanguage = CVTUtils.pathWithCurrentLanguageForPath(url);
						if(urlForCurrentLanguage != null) {
							file = fileList.getFileWithName(urlForCurrentLanguage);									
						}
						// If the current language is not US (English), and file for current language is null
						// try using english language
						if(file == null) {
							// English US:
							urlForCurrentLanguage = null;
							String enURL = CVTUtils.pathWithEnglishLanguageForPath(url);
							file = fileList.getFileWithName(enURL);
							if(file != null) {
								urlForCurrentLanguage = enURL;
							}
						}
						// If the current language is not US (English), and en-US failed,
						// try using the first language:
						if(file == null && firstLanguage != null && !firstLanguage.equals("us")) {
							String enURL = CVTUtils.pathWithSpecificLanguageForPath(firstLanguage, url);
							file = fileList.getFileWithName(enURL);
							if(file != null) {
								urlForCurrentLanguage = enURL;
							}
						}
						if(file != null && urlForCurrentLanguage != null) {
							dic.put("title", file.get_title());
							dic.put("url", urlForCurrentLanguage);
							_dataSource.set(index, dic);
						}
					}
				}
				// The language is updated before writing so the saved file records the new one.
				_currentLanguage = languagePrefix;
				_dirty = true;
				writeToFile(context);
			}
		}
	}

}
