/*
 * Tests the notes screen through the main screen: openNotes picks add_notes_menu, checks request
 * code 5001, builds NotesActivity from the captured intent and pauses the main screen, and
 * returnToMain feeds the result back and resumes it. Checks then read the shared Notes store from
 * CVTData and the drawables of the add button and the notes menu item, which show whether the
 * current page has a note. Every test starts from launch, which plays the Welcome page so PAGE is
 * current.
 */
package com.jaltadex.canonsglens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private static final String PAGE = "pages/en_01_welcome.html";

    private ActivityController<CanonSGLens> main;
    private CanonSGLens lens;
    /**
     * The last intent openNotes captured; returnToMain needs it to pair the result with the
     * request.
     */
    private Intent notesIntent;

    @Before
    public void launch() throws IOException {
        main = Robolectric.buildActivity(CanonSGLens.class).setup();
        lens = main.get();
        CanonSGLensTest.showLastLoaded(lens);
    }

    /** The notes screen that add_notes_menu starts, with the main screen paused under it. */
    private NotesActivity openNotes() {
        shadowOf(lens).clickMenuItem(R.id.add_notes_menu);
        ShadowActivity.IntentForResult started = shadowOf(lens).getNextStartedActivityForResult();
        assertEquals(5001, started.requestCode);
        notesIntent = started.intent;
        // Paused here and resumed in returnToMain, as Android does around a screen started for a
        // result.
        main.pause();
        return Robolectric.buildActivity(NotesActivity.class, notesIntent).setup().get();
    }

    private static EditText text(NotesActivity notes) {
        return (EditText) notes.findViewById(R.id.notesEditText);
    }

    /** Hands the notes screen's result back to the main screen, as Android does. */
    private void returnToMain(NotesActivity notes) {
        shadowOf(lens).receiveResult(notesIntent, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
        main.resume();
    }

    /**
     * One full round trip: open, type, save, return.
     */
    private void write(String note) {
        NotesActivity notes = openNotes();
        text(notes).setText(note);
        notes.findViewById(R.id.notesSaveButton).performClick();
        returnToMain(notes);
    }

    private int addButtonImage() {
        // getCreatedFromResId tells which drawable resource the button shows.
        return shadowOf(((ImageButton) lens.findViewById(R.id.addButton)).getDrawable()).getCreatedFromResId();
    }

    private int notesMenuIcon() {
        // The menu is built and prepared fresh, as Android does before showing it, so its icon
        // reflects the current note.
        Menu menu = new RoboMenu(lens);
        lens.onCreateOptionsMenu(menu);
        lens.onPrepareOptionsMenu(menu);
        return shadowOf(menu.findItem(R.id.add_notes_menu).getIcon()).getCreatedFromResId();
    }

    private Notes notes() {
        return CVTData.instance().get_notes(lens.getApplicationContext());
    }

    @Test
    public void savedNoteIsStoredForThePageAndMarksTheAddButtonAndMenu() throws IOException {
        assertEquals(R.drawable.ic_tab_add_notes, notesMenuIcon());
        NotesActivity notes = openNotes();
        // The "page" extra names the current page's file, without scheme or host.
        assertEquals(PAGE, notesIntent.getStringExtra("page"));
        // With no note the text starts empty.
        assertEquals("", text(notes).getText().toString());
        text(notes).setText("Bring the lens hood.");
        notes.findViewById(R.id.notesSaveButton).performClick();
        // Save answers with a setNote result, which returnToMain passes on to the main screen.
        assertEquals("setNote", shadowOf(notes).getResultIntent().getAction());
        returnToMain(notes);

        assertEquals("Bring the lens hood.", notes().noteForPage(PAGE));
        assertEquals(R.drawable.ic_button_plus_red_40, addButtonImage());
        assertEquals(R.drawable.ic_tab_edit_notes, notesMenuIcon());
        lens.findViewById(R.id.nextPageButton).performClick();
        CanonSGLensTest.showLastLoaded(lens);
        assertEquals("the next page has no note", R.drawable.ic_button_plus_40, addButtonImage());
    }

    @Test
    public void reopenedNoteShowsItsTextAndAnEditReplacesIt() {
        write("first");
        NotesActivity notes = openNotes();
        assertEquals("first", text(notes).getText().toString());
        text(notes).setText("second");
        notes.findViewById(R.id.notesSaveButton).performClick();
        returnToMain(notes);

        assertEquals("second", notes().noteForPage(PAGE));
    }

    @Test
    public void trashThenSaveRemovesTheNote() {
        write("to remove");
        NotesActivity notes = openNotes();
        // Trash followed by Save leaves no note, and the button loses its marked image.
        notes.findViewById(R.id.notesTrashButton).performClick();
        notes.findViewById(R.id.notesSaveButton).performClick();
        returnToMain(notes);

        assertFalse(notes().hasNoteForPage(PAGE));
        assertEquals(R.drawable.ic_button_plus_40, addButtonImage());
    }

    @Test
    public void cancelKeepsTheNoteAndBackSavesIt() {
        write("kept");
        NotesActivity notes = openNotes();
        text(notes).setText("thrown away");
        notes.findViewById(R.id.notesCancelButton).performClick();
        // Cancel leaves no result intent, so the stored note stays.
        assertNull(shadowOf(notes).getResultIntent());
        returnToMain(notes);
        assertEquals("kept", notes().noteForPage(PAGE));

        notes = openNotes();
        text(notes).setText("saved by back");
        // Back saves the typed text just as the save button does.
        notes.onBackPressed();
        returnToMain(notes);
        assertEquals("saved by back", notes().noteForPage(PAGE));
    }

    @Test
    public void notesAreWrittenOnPauseAndReadAfterANewLaunch() throws IOException {
        write("still here");
        // Destroying the main screen writes the notes, and the next launch reads them back.
        main.pause().stop().destroy();

        // launch is the @Before method, called again here for a fresh main screen.
        launch();
        assertEquals("still here", notes().noteForPage(PAGE));
        assertEquals(R.drawable.ic_button_plus_red_40, addButtonImage());

        // a note too long for the file is not saved, and the saved one stays
        write(new String(new char[70000]).replace('\0', 'x'));
        main.pause().stop().destroy();
        launch();
        assertEquals("still here", notes().noteForPage(PAGE));
    }

    @Test
    public void withNoPageShownNotesOpenNothing() {
        // Finishing on the dummy URL leaves no current page.
        CanonSGLensTest.client(lens).onPageFinished(CanonSGLensTest.webView(lens), "cvt://cvt.com/dummy");
        shadowOf(lens).clickMenuItem(R.id.add_notes_menu);

        // With no page, the notes menu starts no screen at all.
        assertNull(shadowOf(lens).getNextStartedActivityForResult());
    }
}
