/*
 * Opens each kind of media tile from the logged-in playground and checks the screen it starts. The
 * kinds are plain video, web pages loaded directly or through the server's fetch_page, a Flash
 * page with plugins on, a YouTube player page, audio over an image, and Vimeo and Wistia clips.
 * The Vimeo test also checks that a clip cached while online plays again from the cache without a
 * new stream request, and that its tile still shows offline.
 */
package com.zalriria.android.monsters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.VideoView;

import com.zalriria.android.AudioActivity;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.video.VideoActivity;
import com.zalriria.android.monsters.web.WebActivity;
import com.zalriria.android.monsters.youtube.YouTubeActivity;
import com.zalriria.stubs.device.Device;

import org.junit.Test;

public class MediaTest extends AppTest {
    private void openTile(String name) {
        logIn("one@example.com", "onepass");
        awaitTile("Big Cat");
        // Tiles not on the first playground page are reached by moving the pager one page right; a
        // tile further along would not be found.
        if (tile(name) == null) {
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) fg().findViewById(R.id.pager);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        awaitTile(name).performClick();
        device.settle(300);
    }

    @Test
    public void videoTilePlaysItsUriAndBackReturns() {
        openTile("Big Cat");
        VideoActivity va = device.waitForActivity(VideoActivity.class, 5000);
        assertNotNull(va);
        VideoView vv = (VideoView) va.findViewById(R.id.videoView);
        // The video screen plays the tile's URI unchanged.
        assertEquals("http://vid.media.example/videos/bigcat.mp4", shadowOf(vv).getVideoURIString());
        assertTrue(vv.isPlaying());
        device.back();
        // Back finishes the video screen straight to the playground.
        assertTrue(fg() instanceof PlaygroundActivity);
    }

    @Test
    public void webTilesLoadDirectOrThroughFetchPageAndStayOnTheirDomain() {
        openTile("Fruit Game");
        WebActivity wa = device.waitForActivity(WebActivity.class, 5000);
        WebView web = Device.find(wa.getWindow().getDecorView(), WebView.class);
        assertEquals("http://flash-arcade.example/fruit", shadowOf(web).getLastLoadedUrl());
        // Clears earlier toasts so the error toast below is the one just raised.
        device.newToasts();
        // A link to another domain is intercepted, returning true, and the 603 error toast is
        // shown instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/"));
        assertTrue(device.newToasts().contains(wa.getString(R.string._error_phrase_603)));
        device.back();
        assertTrue(fg() instanceof PlaygroundActivity);
        tile("Paint").performClick();
        device.settle(300);
        wa = device.waitForActivity(WebActivity.class, 5000);
        web = Device.find(wa.getWindow().getDecorView(), WebView.class);
        // The tile's own address is URL-encoded into the url parameter of the server's fetch_page.
        assertEquals(server.baseUrl() + "/fetch_page?url=http%3A%2F%2Fpaint.example%2Fstart", shadowOf(web).getLastLoadedUrl());
        // The page fetched through the server keeps its own domain: its links load, others are blocked
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://paint.example/colours");
        // On return from the hook, the link on the fetched page's own domain has been loaded in
        // the same view.
        assertEquals("http://paint.example/colours", shadowOf(web).getLastLoadedUrl());
        device.newToasts();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/");
        assertTrue(device.newToasts().contains(wa.getString(R.string._error_phrase_603)));
    }

    @Test
    public void swfTileOpensTheWebViewWithPlugins() {
        openTile("Flash Bubbles");
        WebActivity wa = device.waitForActivity(WebActivity.class, 5000);
        WebView web = Device.find(wa.getWindow().getDecorView(), WebView.class);
        assertEquals(server.baseUrl() + "/pages/bubbles.swf", shadowOf(web).getLastLoadedUrl());
        // The swf tile turns plugins on in the web settings.
        assertEquals(WebSettings.PluginState.ON, web.getSettings().getPluginState());
    }

    @Test
    public void youTubeTilePlaysThePreferredFormat() {
        openTile("Sea Song");
        YouTubeActivity ya = device.waitForActivity(YouTubeActivity.class, 5000);
        assertNotNull(ya);
        // The player page is loaded off screen and shown once it has loaded
        WebView web = org.robolectric.util.ReflectionHelpers.getField(ya, "mWebView");
        // Waits for the player page built from the preferred format, whose file name ends in _18.
        assertTrue(device.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("/media/yt_seasong_18.mp4"), 15000));
        // Until then the loading page shows its spinner
        assertTrue(Device.find(ya.getWindow().getDecorView(), android.widget.ProgressBar.class).isShown());
        // Signals the page as loaded, which swaps the spinner for the web view.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        device.settle(300);
        assertSame(web, Device.find(ya.getWindow().getDecorView(), WebView.class));
        assertTrue(server.requests().contains("GET 127.0.0.1 /youtube/feeds/api/videos/seasong"));
    }

    @Test
    public void audioActivityPlaysItsUriOverTheImage() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        try (java.io.OutputStream out = app.openFileOutput("cover.png", 0)) {
            // Writes an 8 by 8 PNG into the app's private files under the name passed as
            // IMAGE_FILE_NAME.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent i = new Intent().setClassName(Device.APP_PACKAGE, AudioActivity.class.getName());
        i.putExtra("URI", server.baseUrl() + "/media/song.mp4");
        i.putExtra("IMAGE_FILE_NAME", "cover.png");
        AudioActivity aa = (AudioActivity) device.start(i);
        VideoView vv = (VideoView) aa.findViewById(R.id.videoView);
        assertEquals(server.baseUrl() + "/media/song.mp4", shadowOf(vv).getVideoURIString());
        assertTrue(vv.isPlaying());
        // The image file becomes the video view's background.
        assertNotNull(vv.getBackground());
    }

    @Test
    public void vimeoTileStreamsIntoTheCacheKeptAliveAndPlaysFromIt() {
        openTile("Hopping Frog – Jump");
        com.zalriria.android.monsters.vimeo.VimeoActivity va = device.waitForActivity(com.zalriria.android.monsters.vimeo.VimeoActivity.class, 5000);
        assertNotNull(va);
        java.io.File cache = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "zalriria/.data/_cache_Q3301.mp4");
        // The cached file reaches 5 × 512 × 1024 = 2,621,440 bytes, the whole clip, with a .size
        // file beside it.
        assertTrue(device.waitFor(() -> cache.length() == 5 * 512 * 1024, 20000));
        assertTrue(new java.io.File(cache.getParentFile(), "_cache_Q3301.size").exists());
        // The download was kept alive, over https, with the clip's signature
        String sig = Integer.toHexString("3301".hashCode());
        assertTrue(server.keepAlives().toString(), device.waitFor(() -> server.keepAlives().stream().anyMatch(k -> sig.equals(k.get("request_signature"))), 10000));
        VideoView vv = Device.find(va.getWindow().getDecorView(), VideoView.class);
        assertTrue(device.waitFor(() -> vv.isPlaying(), 10000));
        device.back();
        device.waitFor(() -> fg() instanceof PlaygroundActivity, 5000);
        // Leaving the screen leaves a -pr file beside the cache.
        assertTrue(new java.io.File(cache.getParentFile(), "_cache_Q3301.mp4-pr").exists());
        long streams = server.requests().stream().filter(r -> r.contains("/media/stream_3301.mp4")).count();
        awaitTile("Hopping Frog – Jump").performClick();
        device.settle(300);
        va = device.waitForActivity(com.zalriria.android.monsters.vimeo.VimeoActivity.class, 5000);
        VideoView again = Device.find(va.getWindow().getDecorView(), VideoView.class);
        assertTrue(device.waitFor(() -> again.isPlaying(), 10000));
        // Playing again makes no new stream request, so the clip comes from the cache.
        assertEquals(streams, server.requests().stream().filter(r -> r.contains("/media/stream_3301.mp4")).count());
        device.back();
        device.shutDown();
        device.setOnline(false);
        playAsGuest();
        // Offline, the guest's playground still shows the cached clip's tile.
        awaitTile("Hopping Frog – Jump");
    }

    @Test
    public void wistiaTilePlays() {
        openTile("Drum Parade");
        com.zalriria.android.monsters.vimeo.VimeoActivity va = device.waitForActivity(com.zalriria.android.monsters.vimeo.VimeoActivity.class, 5000);
        VideoView vv = Device.find(va.getWindow().getDecorView(), VideoView.class);
        assertTrue(device.waitFor(() -> vv != null && vv.isPlaying(), 20000));
        // Wistia clips play through the same Vimeo screen, after the server's Wistia media lookup.
        assertTrue(server.requests().contains("GET 127.0.0.1 /wistia/medias/drums"));
    }
}
