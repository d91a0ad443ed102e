/*
 * Drives the playground after a login or a guest start, checking which tiles the server's
 * playground data produces and how folder, app and web tiles react to taps. It also checks that
 * page views are sent to the server and then removed locally, and that settings for apps and the
 * background theme reach the playground. Tiles and pages appear only after later work completes,
 * so most steps poll with device.waitFor or awaitTile, with timeouts in milliseconds.
 */
package com.zalriria.android.monsters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.registration.RegistrationActivity;
import com.zalriria.android.monsters.report.PageViewHandler;
import com.zalriria.android.monsters.settings.SettingsActivity;
import com.zalriria.android.monsters.settings.SettingsApplicationsActivity;
import com.zalriria.android.monsters.settings.SettingsPlaygroundActivity;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.misc.SQLiteAdapter;

import org.junit.Test;

public class PlaygroundTest extends AppTest {
    /**
     * Names every root tile the first account should show; the root test asserts that each one is
     * present in the pager, in any order and on any page.
     */
    private static final String[] ROOT = {"More games", "Big Cat", "Fruit Game", "Paint", "Flash Bubbles", "Sea Song"};

    @Test
    public void rootPlaygroundShowsServerTilesOnPagesOfSix() {
        logIn("one@example.com", "onepass");
        awaitTile("More games");
        ViewPager pager = (ViewPager) fg().findViewById(R.id.pager);
        // Each pager page holds six buttons with these ids. Text is trimmed before it is compared,
        // and because all pages are collected a tile counts wherever it lands.
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6};
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            for (int id : buttons) shown.add(((Button) pager.getChildAt(i).findViewById(id)).getText().toString().trim());
        }
        for (String name : ROOT) assertTrue(name + " in " + shown, shown.contains(name));
        // The server's tiles at six per page must fill at least two pages.
        assertTrue(pager.getAdapter().getCount() >= 2);
        // Each poster id must have been fetched from the local test server; the gallery icon comes
        // from a different host and is checked separately.
        for (String id : new String[] {"7", "102", "103", "104", "105", "106"}) {
            assertTrue(server.requests().contains("GET 127.0.0.1 /images/media/poster_" + id + ".png"));
        }
        assertTrue(server.requests().contains("GET media.example /public/assets/homev2/folders/gallery_icon_img.png"));
    }

    @Test
    public void folderTileOpensTheFolderAndBackReturnsToRoot() {
        logIn("one@example.com", "onepass");
        awaitTile("More games").performClick();
        // Opening a folder replaces the root pages: a tile from inside the folder must be visible
        // and a root tile must be gone.
        assertTrue(device.waitFor(() -> inPagerView("Counting"), 30000));
        assertNull(tile("Big Cat"));
        device.back();
        assertTrue(device.waitFor(() -> inPagerView("Big Cat"), 30000));
    }

    /** A tile of that name is within the pager's visible area, not only among its pages. */
    private boolean inPagerView(String name) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        android.view.View pager = fg().findViewById(R.id.pager);
        if (pager != null) pager.findViewsWithText(found, name, android.view.View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also returns views on off-screen pages, so a match counts only if it
        // has been laid out with a width and some part of it is on screen.
        for (android.view.View b : found) if (b.getWidth() > 0 && b.getGlobalVisibleRect(new android.graphics.Rect())) return true;
        return false;
    }

    @Test
    public void appTileLaunchesTheInstalledAppAndBackReturnsToThePlayground() {
        // Inserts two packages into the app database before login so the playground can show them
        // as tiles.
        SQLiteAdapter db = new SQLiteAdapter(org.robolectric.RuntimeEnvironment.getApplication()).openToWrite();
        db.insert("org.example.piano", true);
        db.insert("org.example.clock", true);
        db.close();
        logIn("one@example.com", "onepass");
        awaitTile("Little Piano").performClick();
        device.settle(500);
        // The tap must produce exactly one entry in externalLaunches, and that entry must target
        // the piano package.
        assertEquals(1, device.externalLaunches.size());
        assertEquals("org.example.piano", device.externalLaunches.get(0).getComponent().getPackageName());
        // After endViewing, the JSON of all stored views up to Integer.MAX_VALUE must mention the
        // piano app with an app_ prefix on its package name.
        PageViewHandler views = new PageViewHandler(fg());
        views.endViewing();
        assertTrue(views.jsonThroughViewId(Integer.MAX_VALUE).toString().contains("app_org.example.piano"));
        // Back from the other app: the playground takes taps again
        device.back();
        awaitTile("Clock").performClick();
        device.settle(500);
        // A second launch appended at index 1 proves that taps still work after returning.
        assertEquals(2, device.externalLaunches.size());
        assertEquals("org.example.clock", device.externalLaunches.get(1).getComponent().getPackageName());
    }

    @Test
    public void pageViewsReachTheServerAndAreDeleted() {
        logIn("one@example.com", "onepass");
        awaitTile("More games").performClick();
        awaitTile("Counting");
        device.back();
        awaitTile("Big Cat");
        // Leaving the playground for a screen and coming back sends what was recorded
        device.stack().get(device.stack().size() - 1).controller.pause().stop();
        device.stack().get(device.stack().size() - 1).controller.restart().resume();
        // Polls until the server has the view of folder 7, opened above. The short settle then
        // lets local deletion finish before the stored rows are counted as zero.
        assertTrue(device.waitFor(() -> server.pageViews().stream().anyMatch(v -> v.get("folderId").getAsString().equals("7")), 15000));
        device.settle(500);
        assertEquals(0, new PageViewHandler(fg()).countThroughViewId(Integer.MAX_VALUE));
    }

    @Test
    public void guestNagConfirmOpensRegistration() {
        PlaygroundActivity pa = playAsGuest();
        android.webkit.WebView web = (android.webkit.WebView) pa.findViewById(R.id.interstitial_messageBox);
        // The nag page is detected from the last URL the Robolectric shadow saw loaded;
        // String.valueOf turns a null URL into the text "null", so contains never throws.
        device.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("nag.html"), 20000);
        // Simulates the page's confirm action, which must lead to the registration screen.
        device.alert("confirm");
        assertNotNull(device.waitForActivity(RegistrationActivity.class, 10000));
    }

    @Test
    public void registeredUserGetsThePromoPageWithItsCount() {
        logIn("one@example.com", "onepass");
        PlaygroundActivity pa = device.waitForActivity(PlaygroundActivity.class, 20000);
        android.webkit.WebView web = (android.webkit.WebView) pa.findViewById(R.id.interstitial_messageBox);
        // A registered user gets promo.html with a count query parameter instead of the guest's
        // nag page.
        assertTrue(device.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("promo.html?count="), 20000));
    }

    @Test
    public void recreatedPlaygroundReplaysTheStoredPlaygroundWithTheChosenApps() {
        SQLiteAdapter db = new SQLiteAdapter(org.robolectric.RuntimeEnvironment.getApplication()).openToWrite();
        db.insert("org.example.clock", true);
        db.close();
        logIn("one@example.com", "onepass");
        awaitTile("Clock");
        // Counts the playground requests before recreating. An equal count afterwards shows that
        // the tiles, including the chosen Clock app, came back with no new fetch.
        long before = server.requests().stream().filter(r -> r.endsWith("/playground")).count();
        device.stack().get(device.stack().size() - 1).controller.recreate();
        assertNotNull(awaitTile("Clock"));
        assertEquals(before, server.requests().stream().filter(r -> r.endsWith("/playground")).count());
    }

    @Test
    public void backgroundMenuOpensThemeSettingsAndTheThemeIsUsed() {
        logIn("one@example.com", "onepass");
        awaitTile("Big Cat");
        // The promo page over the playground closes by itself after 6.5 s
        assertTrue(device.waitFor(() -> !new Preferences(fg()).showingPromoScreen(), 15000));
        shadowOf(fg()).clickMenuItem(R.id.backgroundMenu);
        SettingsPlaygroundActivity spa = device.waitForActivity(SettingsPlaygroundActivity.class, 5000);
        assertNotNull(spa);
        RadioGroup group = (RadioGroup) spa.findViewById(R.id.radioBackground);
        ((RadioButton) group.getChildAt(5)).setChecked(true);
        tap(R.id.saveBtn);
        assertEquals("paper", new Preferences(spa).playgroundBackground());
        awaitTile("More games").performClick();
        Button counting = awaitTile("Counting");
        // Climbs from the Counting tile through its parents until one is tagged "paper" or the top
        // is reached; the assertion fails if no ancestor carries that tag.
        android.view.View root = counting;
        while (root.getParent() instanceof android.view.View && !"paper".equals(root.getTag())) root = (android.view.View) root.getParent();
        assertEquals("paper", root.getTag());
    }

    @Test
    public void settingsListsApplicationsAndChildren() {
        device.launch();
        device.settle(300);
        tap(R.id.loginSettingsButton);
        SettingsActivity sa = device.waitForActivity(SettingsActivity.class, 5000);
        ListView list = sa.getListView();
        // Settings is reached from the login form without logging in, and it lists exactly two
        // entries, the first of which has an icon.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Applications", list.getAdapter().getItem(0).toString());
        assertEquals("Children", list.getAdapter().getItem(1).toString());
        assertNotNull(((com.zalriria.android.monsters.settings.SimpleSetting) list.getAdapter().getItem(0)).getIcon());
    }

    @Test
    public void checkedAppIsSavedAndShownOnThePlayground() {
        device.launch();
        device.settle(300);
        tap(R.id.loginSettingsButton);
        SettingsActivity sa = device.waitForActivity(SettingsActivity.class, 5000);
        // Item 0 is Applications, per the order checked in the test above.
        sa.getListView().performItemClick(null, 0, 0);
        device.settle(300);
        SettingsApplicationsActivity apps = device.waitForActivity(SettingsApplicationsActivity.class, 5000);
        ListView list = (ListView) apps.findViewById(R.id.settingsList);
        device.settle(300);
        int paint = -1;
        // Finds the Paint Box row by its string form or by ApplicationSetting.getName. If no row
        // matches, paint stays -1 and the assertion below fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains("Paint Box") || ((com.zalriria.android.monsters.settings.ApplicationSetting) list.getAdapter().getItem(i)).getName().equals("Paint Box")) paint = i;
        }
        assertTrue(paint >= 0);
        // Clicking the row is what checks the app before saving; the wait below ends once the apps
        // settings screen has left the front.
        list.performItemClick(list.getChildAt(paint), paint, paint);
        tap(R.id.saveBtn);
        device.waitFor(() -> !(fg() instanceof SettingsApplicationsActivity), 10000);
        device.back();
        device.settle(300);
        // After logging in, the saved app must show as a playground tile.
        logIn("one@example.com", "onepass");
        awaitTile("Paint Box");
    }

    @Test
    public void emptyFolderShowsAnEmptyPage() {
        logIn("one@example.com", "onepass");
        awaitTile("Big Cat");
        ViewPager pager = (ViewPager) fg().findViewById(R.id.pager);
        ((ViewPager) fg().findViewById(R.id.pager)).setCurrentItem(pager.getCurrentItem() + 1);
        awaitTile("Empty box").performClick();
        // A second /playground request is the fetch for the empty folder. After it, the pager must
        // be shown with no root tile on it.
        assertTrue(device.waitFor(() -> server.requests().stream().filter(r -> r.endsWith("/playground")).count() == 2, 20000));
        assertTrue(device.waitFor(() -> tile("Big Cat") == null && fg().findViewById(R.id.pager) != null && fg().findViewById(R.id.pager).isShown(), 20000));
        device.back();
        awaitTile("Big Cat");
    }

    @Test
    public void tileThatLaunchesNothingLeavesTheOthersWorking() {
        logIn("one@example.com", "onepass");
        awaitTile("More games").performClick();
        awaitTile("Mystery").performClick();
        device.settle(300);
        // A tile that launches nothing must leave the playground in front, and the Counting tile
        // must still open a WebActivity.
        assertTrue(fg() instanceof PlaygroundActivity);
        tile("Counting").performClick();
        assertNotNull(device.waitForActivity(com.zalriria.android.monsters.web.WebActivity.class, 10000));
    }
}
