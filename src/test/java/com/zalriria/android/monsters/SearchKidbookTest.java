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
    private android.app.Activity startAfterLogin(String cls) {
        logIn("one@example.com", "onepass");
        assertNotNull(device.waitForActivity(PlaygroundActivity.class, 20000));
        return device.start(new Intent().setClassName(Device.APP_PACKAGE, cls));
    }

    @Test
    public void searchSuggestsTermsFindsRowsAndReturnsThePickedItem() {
        SearchActivity sa = (SearchActivity) startAfterLogin(SearchActivity.class.getName());
        assertTrue(device.waitFor(() -> sa.autocompleteReturned, 10000));
        AutoCompleteTextView text = (AutoCompleteTextView) sa.findViewById(R.id.searchText);
        java.util.Set<String> terms = new java.util.HashSet<>();
        for (int i = 0; i < text.getAdapter().getCount(); i++) terms.add(text.getAdapter().getItem(i).toString());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("frog", "fish")), terms);
        text.setText("frog");
        tap(R.id.searchBtn);
        ListView list = (ListView) sa.findViewById(R.id.resultList);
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
        assertTrue(device.waitFor(() -> packs.getChildCount() == 2, 10000));
        assertTrue(device.waitFor(() -> media.getChildCount() == 1 && ((android.view.ViewGroup) media.getChildAt(0)).getChildCount() == 2, 10000));
        assertTrue(server.requests().contains("GET 127.0.0.1 /playpack"));
        ((android.view.ViewGroup) media.getChildAt(0)).getChildAt(1).performClick();
        device.settle(300);
        assertEquals(1008, shadowOf(vs).getResultCode());
        assertTrue(shadowOf(vs).getResultIntent().getStringExtra("mMediaJson").contains("Owl Night"));
    }
}
