package com.zalriria.android.monsters;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.zalriria.android.monsters.gallery.GalleryActivity;
import com.zalriria.android.screens.GalleryScreen;
import com.zalriria.common.item.Item;
import com.zalriria.stubs.device.Device;

import org.junit.Test;

public class GalleryTest extends AppTest {
    private GalleryActivity openGallery() {
        logIn("one@example.com", "onepass");
        awaitTile("Big Cat");
        Button gallery = galleryTile(fg().getWindow().getDecorView());
        assertNotNull(gallery);
        gallery.performClick();
        GalleryActivity ga = device.waitForActivity(GalleryActivity.class, 15000);
        assertNotNull("gallery: " + fg() + " " + device.newToasts(), ga);
        return ga;
    }

    private static Button galleryTile(View v) {
        if (v instanceof Button && v.isShown() && v.getTag() instanceof Item && ((Item) v.getTag()).isGallery()) return (Button) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                Button b = galleryTile(((android.view.ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void galleryShowsTheFeedAndArrowsGoRoundIt() {
        GalleryActivity ga = openGallery();
        assertTrue(server.requests().contains("GET 127.0.0.1 /media_feed"));
        ViewPager pager = (ViewPager) ga.findViewById(R.id.gallery_pager1);
        assertTrue(device.waitFor(() -> pager != null && pager.isShown(), 15000));
        assertEquals(3, GalleryScreen.mPhotoVector.size());
        int start = pager.getCurrentItem();
        for (int i = 0; i < 4; i++) {
            ga.findViewById(R.id.rightButton).performClick();
            device.settle(300);
        }
        assertEquals(start + 4, pager.getCurrentItem());
        assertEquals(1, GalleryScreen.getCurrPos());
        ga.findViewById(R.id.leftButton).performClick();
        device.settle(300);
        assertEquals(0, GalleryScreen.getCurrPos());
        assertTrue(server.requests().contains("GET 127.0.0.1 /public/media/photo/home_lake.jpg"));
    }
}
