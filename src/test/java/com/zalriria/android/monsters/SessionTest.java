package com.zalriria.android.monsters;

import static org.junit.Assert.*;

import com.zalriria.android.monsters.login.LoginActivity;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.preferences.Preferences;

import org.junit.Test;

public class SessionTest extends AppTest {
    @Test
    public void loginReachesFirstChildsPlayground() {
        logIn("one@example.com", "onepass");
        PlaygroundActivity pa = device.waitForActivity(PlaygroundActivity.class, 20000);
        assertNotNull("playground after login: " + fg() + " " + server.requests(), pa);
        assertEquals("501", new Preferences(pa).currentChildId());
        String seen = String.join("\n", server.requests());
        assertTrue(seen, seen.indexOf("/sync") < seen.indexOf("/login"));
        assertTrue(seen, seen.indexOf("/get_children") < seen.indexOf("/media_feed"));
        assertTrue(seen, seen.contains("/playground"));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndForm() {
        logIn("one@example.com", "nope");
        device.waitFor(() -> device.newToasts().stream().anyMatch(t -> t.contains("The email or password is incorrect.")), 15000);
        assertNotNull(device.waitForActivity(LoginActivity.class, 10000));
    }
}
