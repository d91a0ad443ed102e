/*
 * Drives the gallery against the stub server. The tests open it from the playground, page with the
 * arrows, rate with a smiley, check that photos are marked viewed on leaving, cache photos for
 * offline use, open a photo feed tile and start screens directly. Most tests log in as the first
 * account and wait for its Big Cat tile, which shows the playground has loaded, before looking for
 * the untitled gallery tile.
 */
package com.zalriria.android.monsters;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.zalriria.android.monsters.gallery.GalleryActivity;
import com.zalriria.android.screens.GalleryScreen;
import com.zalriria.stubs.device.Device;

import org.junit.Test;

public class GalleryTest extends AppTest {
    private GalleryActivity openGallery() {
        logIn("one@example.com", "onepass");
        awaitTile("Big Cat");
        Button gallery = galleryTile();
        assertNotNull(gallery);
        gallery.performClick();
        GalleryActivity ga = device.waitForActivity(GalleryActivity.class, 15000);
        // The message carries the foreground activity and any toasts, to show why the gallery did
        // not open.
        assertNotNull("gallery: " + fg() + " " + device.newToasts(), ga);
        return ga;
    }

    @Test
    public void galleryShowsTheFeedAndArrowsGoRoundIt() {
        GalleryActivity ga = openGallery();
        assertTrue(server.requests().contains("GET 127.0.0.1 /media_feed"));
        ViewPager pager = (ViewPager) ga.findViewById(R.id.gallery_pager1);
        assertTrue(device.waitFor(() -> pager != null && pager.isShown(), 15000));
        // The first account's feed holds five photos.
        assertEquals(5, GalleryScreen.mPhotoVector.size());
        int start = pager.getCurrentItem();
        for (int i = 0; i < 6; i++) {
            ga.findViewById(R.id.rightButton).performClick();
            device.settle(300);
        }
        // The virtual item rises by exactly six, so the pager never wraps its own index; with five
        // photos, six steps go once round and one further.
        assertEquals(start + 6, pager.getCurrentItem());
        assertEquals(2, GalleryScreen.getCurrImg());
        ga.findViewById(R.id.leftButton).performClick();
        device.settle(300);
        // One step left undoes the last step right.
        assertEquals(1, GalleryScreen.getCurrImg());
        assertTrue(server.requests().contains("GET 127.0.0.1 /public/media/photo/home_dog.jpg"));
    }

    @Test
    public void smileyRatesThePhotoShownAndTheNextFeedHasIt() {
        GalleryActivity ga = openGallery();
        ViewPager pager = (ViewPager) ga.findViewById(R.id.gallery_pager1);
        device.waitFor(() -> pager.isShown(), 15000);
        ga.findViewById(R.id.rightButton).performClick();
        device.settle(500);
        ga.findViewById(R.id.imageButton3).performClick();
        // The rating reaches the server in the background, hence the wait; after one step right,
        // the second feed photo, 9102, is the one rated.
        assertTrue(device.waitFor(() -> server.photo(9102).get("rating").getAsInt() == 3, 10000));
        // The first photo, shown before the step, keeps its rating of 0.
        assertEquals(0, server.photo(9101).get("rating").getAsInt());
        device.back();
        device.waitFor(() -> !(fg() instanceof GalleryActivity), 10000);
        GalleryActivity again = openGalleryAgain();
        // The reloaded feed carries the new rating on its second photo.
        assertEquals(3, GalleryScreen.mPhotoVector.elementAt(1).mRating.intValue());
    }

    private GalleryActivity openGalleryAgain() {
        awaitTile("Big Cat");
        galleryTile().performClick();
        return device.waitForActivity(GalleryActivity.class, 15000);
    }

    @Test
    public void leavingMarksTheNewPhotosSeenAsViewed() {
        GalleryActivity ga = openGallery();
        ViewPager pager = (ViewPager) ga.findViewById(R.id.gallery_pager1);
        device.waitFor(() -> pager.isShown(), 15000);
        ga.findViewById(R.id.rightButton).performClick();
        device.settle(500);
        device.back();
        // Both photos shown, the first and the one after one step, lose their new flag once the
        // gallery is left.
        assertTrue(device.waitFor(() -> !server.photo(9101).get("new_flag").getAsBoolean() && !server.photo(9102).get("new_flag").getAsBoolean(), 10000));
    }

    @Test
    public void offlineGalleryShowsThePhotosCachedOnline() {
        openGallery();
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "zalriria/.data/photos");
        // Photos downloaded online are cached beside any default photo staged while one was still missing
        assertTrue(device.waitFor(() -> dir.list() != null && java.util.Arrays.stream(dir.list()).filter(n -> n.startsWith("Img_")).count() == 5, 15000));
        device.back();
        // Shut down and brought back offline, the device restarts the app as a guest with no
        // server to fetch from.
        device.shutDown();
        device.setOnline(false);
        playAsGuest();
        // An empty title matches any shown tile, so this only waits for the playground.
        awaitTile("");
        galleryTile().performClick();
        assertNotNull(device.waitForActivity(GalleryActivity.class, 15000));
        int cached = 0;
        for (int i = 0; i < GalleryScreen.mPhotoVector.size(); i++) if (GalleryScreen.mPhotoVector.get(i).mFilename.startsWith("Img_")) cached++;
        // All five photos cached while online are listed again.
        assertEquals(5, cached);
    }

    @Test
    public void photoFeedTileOpensThatFeedAndRatesThePhotoShown() {
        logIn("one@example.com", "onepass");
        awaitTile("Big Cat");
        ViewPager pager = (ViewPager) fg().findViewById(R.id.pager);
        // The photo feed tile sits on the playground's second page.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        awaitTile("Zoo Photos").performClick();
        GalleryActivity ga = device.waitForActivity(GalleryActivity.class, 15000);
        assertNotNull(ga);
        // This feed holds four photos, one fewer than the gallery tile's feed.
        assertEquals(4, GalleryScreen.mPhotoVector.size());
        assertTrue(server.requests().contains("GET 127.0.0.1 /public/media/photo/zoo_lion.jpg"));
        // With 4 photos the page built two steps right is the one two steps left: the zebra is rated
        ViewPager gp = (ViewPager) ga.findViewById(R.id.gallery_pager1);
        device.waitFor(() -> gp.isShown(), 15000);
        ga.findViewById(R.id.rightButton).performClick();
        device.settle(500);
        ga.findViewById(R.id.imageButton3).performClick();
        assertTrue(device.waitFor(() -> server.photo(9202).get("rating").getAsInt() == 3, 10000));
        assertEquals(0, server.photo(9204).get("rating").getAsInt());
    }

    @Test
    public void hostStartedPagerPhotoAndDemoScreens() {
        android.app.Activity pager = device.start(new android.content.Intent().setClassName(Device.APP_PACKAGE, "com.zalriria.android.PagerActivity"));
        ViewPager gal = (ViewPager) pager.findViewById(R.id.gal_pager);
        // The directly started pager holds four pages, each with an image.
        assertEquals(4, gal.getAdapter().getCount());
        assertNotNull(Device.find(gal, android.widget.ImageView.class));
        // Rebuilt as after a rotation, the page shows its bitmap again
        device.stack().get(device.stack().size() - 1).controller.recreate();
        android.widget.ImageView page = Device.find(fg().findViewById(R.id.gal_pager), android.widget.ImageView.class);
        assertNotNull(((android.graphics.drawable.BitmapDrawable) page.getDrawable()).getBitmap());
        device.back();
        // The photo screen, started on its own, shows its pager.
        android.app.Activity photo = device.start(new android.content.Intent().setClassName(Device.APP_PACKAGE, "com.zalriria.android.activities.PhotoActivity"));
        assertTrue(Device.find(photo.getWindow().getDecorView(), ViewPager.class).isShown());
        device.back();
        // Drains earlier toasts so the check below sees only those raised by the demo screen.
        device.newToasts();
        android.app.Activity demo = device.start(new android.content.Intent().setClassName(Device.APP_PACKAGE, "com.zalriria.android.DemoActivity"));
        assertTrue(demo.findViewById(R.id.loginButton).isShown());
        assertEquals(java.util.Arrays.asList("Starting the prefs fragment", "Done"), device.newToasts());
    }
}
