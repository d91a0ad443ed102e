/*
 * Runs the app with online() overridden to false and checks that a guest still reaches a
 * playground and the photo gallery. Each test ends by asserting that the test server recorded no
 * request at all.
 */
package com.zalriria.android.monsters;

import static org.junit.Assert.*;

import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.preferences.Preferences;

import org.junit.Test;

public class OfflineTest extends AppTest {
    @Override
    protected boolean online() {
        return false;
    }

    @Test
    public void noNetworkStartsTheGuestsOfflinePlayground() {
        PlaygroundActivity pa = playAsGuest();
        assertNotNull("offline start: " + fg(), pa);
        assertEquals(pa.getString(R.string.generic_child_id), new Preferences(pa).currentChildId());
        device.waitFor(() -> pa.findViewById(R.id.pager) != null && pa.findViewById(R.id.pager).isShown(), 20000);
        assertTrue(pa.findViewById(R.id.pager).isShown());
        assertEquals(server.requests().toString(), 0, server.requests().size());
    }

    @Test
    public void offlineGalleryShowsTheDefaultPhotos() {
        playAsGuest();
        device.waitFor(() -> tile("") != null, 20000);
        awaitTile("");
        galleryTile().performClick();
        assertNotNull(device.waitForActivity(com.zalriria.android.monsters.gallery.GalleryActivity.class, 15000));
        // Five is the number of photos the gallery holds with no server, read from GalleryScreen's
        // static vector once the gallery activity has opened.
        assertEquals(5, com.zalriria.android.screens.GalleryScreen.mPhotoVector.size());
        assertEquals(0, server.requests().size());
    }
}
