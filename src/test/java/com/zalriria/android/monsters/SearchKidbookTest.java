/*
 * Exercises the search screens and the kidbook reader against the test server. The two search
 * tests log in, wait for the playground and then start a search activity by class name. They check
 * that picking a result finishes it with result code 1008 and the picked item's JSON in the
 * mMediaJson extra. The kidbook test starts the download screen, follows it into the book and
 * reads the visible page text through texts and collect.
 */
package com.zalriria.android.monsters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.search.SearchActivity;
import com.zalriria.stubs.device.Device;

import org.junit.Test;

public class SearchKidbookTest extends AppTest {
    /**
     * The playground must appear before the activity named by cls is started; the method returns
     * whatever activity device.start gives back.
     */
    private android.app.Activity startAfterLogin(String cls) {
        logIn("one@example.com", "onepass");
        assertNotNull(device.waitForActivity(PlaygroundActivity.class, 20000));
        return device.start(new Intent().setClassName(Device.APP_PACKAGE, cls));
    }

    @Test
    public void searchSuggestsTermsFindsRowsAndReturnsThePickedItem() {
        SearchActivity sa = (SearchActivity) startAfterLogin(SearchActivity.class.getName());
        // autocompleteReturned is a flag on the activity, and the suggestion adapter is read only
        // after it turns true.
        assertTrue(device.waitFor(() -> sa.autocompleteReturned, 10000));
        AutoCompleteTextView text = (AutoCompleteTextView) sa.findViewById(R.id.searchText);
        java.util.Set<String> terms = new java.util.HashSet<>();
        for (int i = 0; i < text.getAdapter().getCount(); i++) terms.add(text.getAdapter().getItem(i).toString());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("frog", "fish")), terms);
        text.setText("frog");
        tap(R.id.searchBtn);
        ListView list = (ListView) sa.findViewById(R.id.resultList);
        // Searching "frog" yields two rows with Frog Jump first, and picking the second row
        // returns Frog Song.
        assertTrue(device.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
        assertEquals("Frog Jump", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        device.settle(300);
        assertTrue(sa.isFinishing());
        assertEquals(1008, shadowOf(sa).getResultCode());
        assertTrue(shadowOf(sa).getResultIntent().getStringExtra("mMediaJson").contains("Frog Song"));
    }

    @Test
    public void visualSearchShowsPlaypacksAndTheirTilesAndReturnsThePickedOne() {
        android.app.Activity vs = startAfterLogin("com.zalriria.android.monsters.search.VisualSearchActivity");
        android.widget.LinearLayout packs = (android.widget.LinearLayout) vs.findViewById(R.id.playpack_gallery);
        android.widget.LinearLayout media = (android.widget.LinearLayout) vs.findViewById(R.id.media_gallery);
        // Two playpacks load into one gallery. The media gallery holds one row with two tiles, and
        // the second tile is the one picked.
        assertTrue(device.waitFor(() -> packs.getChildCount() == 2, 10000));
        assertTrue(device.waitFor(() -> media.getChildCount() == 1 && ((android.view.ViewGroup) media.getChildAt(0)).getChildCount() == 2, 10000));
        assertTrue(server.requests().contains("GET 127.0.0.1 /playpack"));
        ((android.view.ViewGroup) media.getChildAt(0)).getChildAt(1).performClick();
        device.settle(300);
        assertEquals(1008, shadowOf(vs).getResultCode());
        assertTrue(shadowOf(vs).getResultIntent().getStringExtra("mMediaJson").contains("Owl Night"));
    }

    /** One test: the kidbook paths are fixed once per process, from the first device's storage. */
    @Test
    public void kidbookDownloadsOpensTheBookTurnsPagesAndPlaysSounds() {
        device.start(new Intent().setClassName(Device.APP_PACKAGE, "com.zalriria.android.monsters.kidbook.KidbookDownloadActivity"));
        tap(R.id.startBtn);
        com.zalriria.android.monsters.kidbook.KidbookActivity kb = device.waitForActivity(com.zalriria.android.monsters.kidbook.KidbookActivity.class, 15000);
        assertNotNull(kb);
        // The zip is fetched from a second host in the server's request log, and the book folder
        // reaches the reader as the kidbookFolder extra.
        assertTrue(server.requests().contains("GET 192.168.1.105 /kidbook.zip"));
        assertEquals("three_bears", kb.getIntent().getStringExtra("kidbookFolder"));
        // The settle delays give page loading, and later sound playback, time to happen before
        // each check.
        device.settle(1500);
        assertTrue(texts(kb).contains("Once upon a time there were three bears."));
        assertTrue(texts(kb).contains("They lived in a house in the wood."));
        // Page 1's small background fills the page its text boxes are placed on
        assertEquals(kb.findViewById(R.id.page).getLayoutParams().width, kb.findViewById(R.id.background).getWidth());
        device.settle(3000);
        // A data source on the shadowed MediaPlayer shows that a sound was set up for the page.
        assertTrue(org.robolectric.Shadows.shadowOf(kb.mediaPlayer).getDataSource() != null);
        tap(R.id.rightButton);
        device.settle(1500);
        assertTrue(texts(kb).contains("One day they went for a walk."));
        // Page 2's background is larger than the screen: it is scaled down to fit
        android.view.ViewGroup.LayoutParams page = kb.findViewById(R.id.page).getLayoutParams();
        // The scaled page must fit within 1280 by 800 while staying above 1000 by 600.
        assertTrue(page.width + "x" + page.height, page.width > 1000 && page.width <= 1280 && page.height > 600 && page.height <= 800);
        assertFalse(texts(kb).contains("They lived in a house in the wood."));
    }

    /**
     * Collects the text of every shown TextView under the page view, depth first.
     */
    private static java.util.List<String> texts(android.app.Activity a) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collect(a.findViewById(R.id.page), out);
        return out;
    }

    private static void collect(android.view.View v, java.util.List<String> out) {
        // isShown leaves out hidden text boxes, which lets the tests check that a previous page's
        // text is gone.
        if (v instanceof android.widget.TextView && v.isShown()) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
