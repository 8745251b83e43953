/*
 * Drives the bookmarks screen end to end: launch starts CanonSGLens and plays its first page,
 * openBookmarks clicks the bookmarks button, checks the request code and builds
 * BookmarksTabActivity from the captured intent, and returnToMain hands that screen's result back
 * and resumes the main screen. The main screen stays paused between the two so its lifecycle runs
 * in order. The shadows in @Config let the framework's tab code build each tab's activity, and the
 * data held by CVTData and the "bmrk" file carry bookmarks across relaunches within one test.
 */
package com.jaltadex.canonsglens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BookmarksTest.RealTabHost.class, BookmarksTest.RealTabSpec.class,
        BookmarksTest.RealTabActivity.class, BookmarksTest.TabActivities.class})
public class BookmarksTest {

    // Host plumbing: the framework's own TabHost and TabActivity run; a tab's activity is built by
    // Robolectric with the tab host as its parent.
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    // Replaces LocalActivityManager.startActivity, through which each intent-based tab gets its
    // content window.
    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        @RealObject
        LocalActivityManager manager;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // The tab intent has to name an explicit component; that class is built as a real
            // activity with the same intent.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            // mParent is the manager's private owner, the tab screen; it is copied into both the
            // shadow and the real Activity field so the tab's getParent() finds the tab screen
            // either way.
            Activity parent = ReflectionHelpers.getField(manager, "mParent");
            ((ShadowActivity) Shadow.extract(controller.get())).setParent(parent);
            ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", parent);
            // setup takes the tab activity through create, start and resume before its window goes
            // to the tab host.
            return controller.setup().get().getWindow();
        }
    }

    private ActivityController<CanonSGLens> main;
    private CanonSGLens lens;

    /** Launches the main screen and shows the page the WebView is sent to. */
    private void launch() throws IOException {
        main = Robolectric.buildActivity(CanonSGLens.class).setup();
        lens = main.get();
        CanonSGLensTest.showLastLoaded(lens);
    }

    /** The bookmarks button's screen; the main screen pauses under it. */
    private TabActivity openBookmarks() {
        lens.findViewById(R.id.bookmarksButton).performClick();
        // The start is only recorded, not run; the test builds the screen itself from this intent.
        ShadowActivity.IntentForResult started = shadowOf(lens).getNextStartedActivityForResult();
        assertEquals(5000, started.requestCode);
        // Paused here and resumed in returnToMain, as Android does while the bookmarks screen is
        // on top.
        main.pause();
        return Robolectric.buildActivity(BookmarksTabActivity.class, started.intent).setup().get();
    }

    private static ListView list(TabActivity tabs) {
        // The list lives in the current tab's content, not in the TabActivity's own layout.
        return (ListView) tabs.getTabHost().getCurrentView().findViewById(android.R.id.list);
    }

    @SuppressWarnings("unchecked")
    private static String titleAt(ListView list, int position) {
        return (String) ((Hashtable<String, Object>) list.getAdapter().getItem(position)).get("title");
    }

    /** Hands the bookmarks screen's result back to the main screen, as Android does. */
    private void returnToMain(TabActivity tabs) {
        ShadowActivity shadow = shadowOf((Activity) tabs);
        // Request and result are paired through the intent given here, which names the same
        // activity class that was started.
        shadowOf(lens).receiveResult(new Intent(lens, BookmarksTabActivity.class), shadow.getResultCode(), shadow.getResultIntent());
        main.resume();
    }

    @Test
    public void firstOpenListsTheContentsWithTheTitlesOfTheirPages() throws IOException {
        launch();
        ListView list = list(openBookmarks());

        // On first open the sample data's contents give three bookmarks, titled by their pages.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Welcome", titleAt(list, 0));
        assertEquals("Choosing a lens", titleAt(list, 1));
        assertEquals("Lens care", titleAt(list, 2));
    }

    @Test
    public void tappingABookmarkLoadsItsPageOnTheMainScreen() throws IOException {
        launch();
        TabActivity tabs = openBookmarks();
        shadowOf(list(tabs)).performItemClick(1);
        // The list's context is the tab's own activity, which finishes once an item is chosen.
        assertTrue(((Activity) list(tabs).getContext()).isFinishing());

        Intent result = shadowOf((Activity) tabs).getResultIntent();
        assertEquals("loadPage", result.getAction());
        assertEquals("loadPage", result.getData().getScheme());
        // The result carries the page as a loadPage: URI; the "?bm=1" query stays in it and in the
        // URL the main screen loads.
        assertEquals("pages/en_02_lenses.html?bm=1", result.getData().getSchemeSpecificPart());
        returnToMain(tabs);
        assertEquals("cvt://cvt.com/pages/en_02_lenses.html?bm=1", shadowOf(CanonSGLensTest.webView(lens)).getLastLoadedUrl());
        // Item 1 maps to page index 1, so the indexes count from 0.
        assertEquals(1, CanonSGLensTest.client(lens).get_pageIndex());

        // a new launch opens the bookmarked page again
        CanonSGLensTest.showLastLoaded(lens);
        main.pause().stop().destroy();
        launch();
        assertEquals("pages/en_02_lenses.html", CanonSGLensTest.client(lens).get_currentMainFile().get_fileName());
    }

    @Test
    public void deletedBookmarkStaysDeletedAfterANewLaunch() throws IOException {
        launch();
        TabActivity tabs = openBookmarks();
        ListView list = list(tabs);
        // The listener is called directly for position 0, with a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete \"Welcome\"?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets queued main-looper work finish before the count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());

        // The main screen is still paused from openBookmarks, so it is resumed first to go through
        // pause, stop and destroy in order; afterwards the "bmrk" file must exist.
        main.resume().pause().stop().destroy();
        assertTrue(lens.getFileStreamPath("bmrk").exists());
        launch();
        ListView again = list(openBookmarks());
        assertEquals(2, again.getAdapter().getCount());
        assertEquals("Choosing a lens", titleAt(again, 0));
    }

    @Test
    public void doneTabClosesBookmarksAndTheMainScreenKeepsItsPage() throws IOException {
        launch();
        String shown = shadowOf(CanonSGLensTest.webView(lens)).getLastLoadedUrl();
        TabActivity tabs = openBookmarks();
        // Tab 1 of the tab widget is the done tab.
        tabs.getTabWidget().getChildAt(1).performClick();

        assertTrue(tabs.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf((Activity) tabs).getResultCode());
        returnToMain(tabs);
        assertEquals(shown, shadowOf(CanonSGLensTest.webView(lens)).getLastLoadedUrl());
    }

    @Test
    public void menuAddsABookmarkForTheShownPageOnlyOnce() throws IOException {
        // No page is played here, so the main screen has no current page yet.
        main = Robolectric.buildActivity(CanonSGLens.class).setup();
        lens = main.get();
        Bookmarks bookmarks = CVTData.instance().get_bookmarks(lens.getApplicationContext());
        // Dropping entry 2 leaves room to see whether the menu adds "Lens care" back.
        bookmarks.deleteItemAtIndex(2);
        shadowOf(lens).clickMenuItem(R.id.add_bookmark_menu);
        assertEquals("no page shown yet", 2, bookmarks.get_dataSource().size());

        CanonSGLensTest.showLastLoaded(lens);
        // Two next clicks from Welcome reach page index 2, Lens care; playing it makes it the
        // current page.
        lens.findViewById(R.id.nextPageButton).performClick();
        lens.findViewById(R.id.nextPageButton).performClick();
        CanonSGLensTest.showLastLoaded(lens);
        shadowOf(lens).clickMenuItem(R.id.add_bookmark_menu);
        // The second add of the same page is ignored, so the count stays at 3.
        shadowOf(lens).clickMenuItem(R.id.add_bookmark_menu);
        assertEquals(3, bookmarks.get_dataSource().size());
        assertTrue(bookmarks.hasBookmark("Lens care", "pages/en_03_care.html", 2));
        // a page that the contents already hold is not added twice
        lens.findViewById(R.id.prevPageButton).performClick();
        CanonSGLensTest.showLastLoaded(lens);
        shadowOf(lens).clickMenuItem(R.id.add_bookmark_menu);
        assertEquals(3, bookmarks.get_dataSource().size());
    }

    @Test
    public void bookmarksFollowTheLanguageChange() throws IOException {
        launch();
        // The language link switches to French; the reopened list shows French titles at the same
        // positions.
        CanonSGLensTest.client(lens).shouldOverrideUrlLoading(CanonSGLensTest.webView(lens), "cvt://cvt.com/cmd_lang_fr");
        TabActivity tabs = openBookmarks();

        assertEquals("Bienvenue", titleAt(list(tabs), 0));
        shadowOf(list(tabs)).performItemClick(2);
        // Position 2 now gives the French twin of the care page.
        assertEquals("pages/fr_03_care.html?bm=1", shadowOf((Activity) tabs).getResultIntent().getData().getSchemeSpecificPart());
    }

    @Test
    public void addBookmarkNoteDialogShowsItsTwoButtons() {
        Activity dialog = Robolectric.setupActivity(AddBookmarkNoteDialog.class);

        assertEquals("Add bookmark", ((Button) dialog.findViewById(R.id.btnAddBookmark)).getText().toString());
        assertEquals("Add notes", ((Button) dialog.findViewById(R.id.btnAddNote)).getText().toString());
    }
}
