/*
 * Keeps page-keyed notes in memory and mirrors them in the private file "notes". The constructor
 * loads the file, setNote edits the table and marks it dirty, and writetToFile rewrites the file
 * only while it is dirty. The file holds format number 1, an entry count, that many page/note UTF
 * pairs, and one trailing int that readFromFile stops before.
 */
package com.jaltadex.canonsglens;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class Notes {
	private Hashtable<String, String>	_dataSource;
	/**
	 * True once the table has changes not yet saved. It is cleared by a successful rename in
	 * writetToFile and at the start of readFromFile.
	 */
	private boolean _dirty;
	
	Notes(Context context) {
		this._dirty = false;
		this._dataSource = new Hashtable<String,String>();
		this.readFromFile(context);
	}

	/**
	 * A null page is ignored, and text equal to the stored note changes nothing. An empty note
	 * removes the page's entry, if any. For example, setNote("", "p1") with "p1" stored removes it
	 * and sets dirty, while the same call with no "p1" does nothing.
	 */
	public void setNote(String note, String page) {

		if (page != null) {
			boolean shouldSet = true;
			if (this._dataSource.containsKey(page) == true) {
				String curVal = this._dataSource.get(page);
				if (curVal.equals(note) == true) {
					shouldSet = false;
				}
			}
			if (shouldSet == true) {
				if (note.length() == 0) {
					if (this._dataSource.containsKey(page)) {
						this._dataSource.remove(page);
						this._dirty = true;
					}
				} else {
					this._dataSource.put(page, note);
					this._dirty = true;
				}
			}
		}
	}
	
	public boolean hasNoteForPage(String page) {
		if (page != null) {
			return (this._dataSource.containsKey(page));
		} else {
			return (false);
		}
	}
	
	public String noteForPage(String page) {
		if (page == null) {
			return (null);
		} else {
			String note = this._dataSource.get(page);
			return (note);
		}
	}
	
	

	/**
	 * Entries are merged into the existing table without clearing it. A missing file or an unknown
	 * format adds nothing, and an I/O error mid-way keeps the pairs read so far.
	 */
	public void readFromFile(Context context) {
		this._dirty = false;
		try {
			FileInputStream inputStream = context.openFileInput("notes");

			if (inputStream != null) {
				DataInputStream dataInStream = new DataInputStream(inputStream);

				if (dataInStream != null) {
					try {
						int magicNumber = dataInStream.readInt();
						
						if (magicNumber == 1) {
							int numItems = dataInStream.readInt();
							
							while (numItems-- > 0) {
								String page = dataInStream.readUTF();
								String note = dataInStream.readUTF();

								this._dataSource.put(page, note);
							}
						}
					} catch (IOException e) {
					} finally {
						try { inputStream.close(); } catch (IOException e) { }
					}
				}
			}
		} catch (FileNotFoundException e) {
		}
	}

	public void writetToFile(Context context) {
		if (this._dirty == true) {
			try {
				// Written to "notes.tmp" and renamed over "notes" once complete, so a failed write
				// leaves the saved notes as they were.
				FileOutputStream outputStream = context.openFileOutput("notes.tmp", 0);
				
				if (outputStream != null) {
					DataOutputStream dataOutStream = new DataOutputStream(outputStream);

					if (dataOutStream != null) {
						try {
							dataOutStream.writeInt(1);
							// The count goes before the pairs so that the reader knows how many to
							// read.
							int numItems = this._dataSource.size();
							dataOutStream.writeInt(numItems);
							Set<String>	pages = this._dataSource.keySet();
							Iterator<String> iter = pages.iterator();
							
							while (iter.hasNext()) {
								String key = iter.next();
								String note = this._dataSource.get(key);
								dataOutStream.writeUTF(key);
								dataOutStream.writeUTF(note);
							}
							dataOutStream.writeInt(269); // sentinel value
							dataOutStream.flush();
							dataOutStream.close();
							// Dirty is cleared only when the rename succeeds, so a failed rename
							// leaves the notes to be written again on the next call.
							if (context.getFileStreamPath("notes.tmp").renameTo(context.getFileStreamPath("notes"))) {
								this._dirty = false;
							}
						} catch (IOException e)	 {
						} finally {
							try { outputStream.close(); } catch (IOException e) { }
						}
					}
				}
			} catch (FileNotFoundException e) {
			}
		}
	}

}
