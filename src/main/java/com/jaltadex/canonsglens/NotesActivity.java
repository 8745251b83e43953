/*
 * Edits the note for one page: the caller passes "notes" and "page" string extras, the note
 * appears in an editable field, and Save or Back returns a "setNote" result intent with the edited
 * text and page. A result is set only when the text differs from the original, so an unchanged
 * note leaves the default canceled result. Trash only clears the field, and Cancel closes without
 * setting a result.
 */
package com.jaltadex.canonsglens;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class NotesActivity extends Activity {

    public static final String TAG = "NotesActivity";

    private EditText editText = null;
    private String origNotes = null;
    private String page = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.notes_layout);

        editText = (EditText)this.findViewById(R.id.notesEditText);

        ImageButton trashButton = (ImageButton)this.findViewById(R.id.notesTrashButton);
        trashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editText.setText("");
            }
        });

        Button cancelButton = (Button)this.findViewById(R.id.notesCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NotesActivity.this.finish();
            }
        });

        Button saveButton = (Button)this.findViewById(R.id.notesSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result must be set before finish(), or the caller never receives it.
                setupSave();
                NotesActivity.this.finish();
            }
        });

        // Without a "notes" extra, origNotes stays null and the field starts empty.
        origNotes = NotesActivity.this.getIntent().getStringExtra("notes");
        page = NotesActivity.this.getIntent().getStringExtra("page");
        editText.setText(origNotes);
    }

    @Override
    public void onResume() {
        super.onResume();
        App_Constants.activateFB(this);
    }

    public void setupSave() {
        String text = editText.getText().toString();

        boolean notesChanged = false;
        // A null original counts as changed whenever the text is non-null, so opening with no note
        // and saving an empty field still returns "" as the note.
        if(origNotes == null) {
            if(text != null) {
                notesChanged = true;
            }
        }
        else if (text == null) {
            notesChanged = true;
        }
        else if(!origNotes.equals(text)) {
            notesChanged = true;
        }

        if(notesChanged) {
            Intent result = new Intent("setNote", Uri.fromParts("setNote", page, ""));
            result.putExtra("note", text);
            result.putExtra("page", page);
            NotesActivity.this.setResult(RESULT_OK, result);
        }
    }

    @Override
    public void onBackPressed() {
        // Saving before super.onBackPressed() makes Back act like Save, since the superclass call
        // finishes the activity.
        setupSave();
        super.onBackPressed();
    }

}
