package com.zalriria.android.monsters;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.zalriria.stubs.device.Device;
import com.zalriria.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test gets a fresh server stand-in and a fresh device, online unless it says otherwise. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Device device;

    protected boolean online() {
        return true;
    }

    @Before
    public void startHost() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Each test is a fresh start of the app's process
        com.zalriria.android.monsters.registration.RegistrationActivity.mSingleton = null;
        com.zalriria.android.monsters.search.SearchActivity.mSingleton = null;
        com.zalriria.android.monsters.search.VisualSearchActivity.mSingleton = null;
        server = new StubServer();
        server.start();
        device = new Device(online(), StubServer.DEFAULT_PORT);
    }

    @After
    public void stopHost() {
        device.shutDown();
        server.stop();
    }

    protected Activity fg() {
        return device.foreground();
    }

    protected void tap(int id) {
        View v = fg().findViewById(id);
        if (v == null) throw new AssertionError("no view " + fg().getResources().getResourceEntryName(id) + " on " + fg());
        device.tap(v);
    }

    protected void type(int id, String text) {
        ((EditText) fg().findViewById(id)).setText(text);
    }

    /** A shown playground tile whose title holds the text, or null. */
    protected android.widget.Button tile(String name) {
        return find(fg().getWindow().getDecorView(), name);
    }

    private static android.widget.Button find(View v, String name) {
        if (v instanceof android.widget.Button && v.isShown() && ((android.widget.Button) v).getText().toString().contains(name)) {
            return (android.widget.Button) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.Button b = find(((android.view.ViewGroup) v).getChildAt(i), name);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static String dump(View v) {
        String s = v.isShown() ? v.getClass().getSimpleName() + (v instanceof android.widget.TextView ? "'" + ((android.widget.TextView) v).getText() + "'" : "") + " " : "";
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s += dump(((android.view.ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    /** The playground's gallery tile (it has no title), or null. */
    protected android.widget.Button galleryTile() {
        for (View v : fg().getWindow().getDecorView().getTouchables()) {
            if (v.isShown() && v.getTag() instanceof com.zalriria.common.item.Item && ((com.zalriria.common.item.Item) v.getTag()).isGallery()) {
                return (android.widget.Button) v;
            }
        }
        return null;
    }

    /** Runs the device until the playground shows the tile. */
    protected android.widget.Button awaitTile(String name) {
        device.waitFor(() -> fg() instanceof com.zalriria.android.monsters.playground.PlaygroundActivity && tile(name) != null, 30000);
        android.widget.Button b = fg() == null ? null : tile(name);
        if (b == null) throw new AssertionError("no tile " + name + " on " + fg() + " " + dump(fg().getWindow().getDecorView()));
        return b;
    }

    /** From the launcher to the login form, then Skip: the guest's playground. */
    protected com.zalriria.android.monsters.playground.PlaygroundActivity playAsGuest() {
        device.launch();
        device.settle(300);
        tap(R.id.loginSkipButton);
        return device.waitForActivity(com.zalriria.android.monsters.playground.PlaygroundActivity.class, 20000);
    }

    /** From the launcher to the login form, then a login with the account given. */
    protected void logIn(String email, String password) {
        device.launch();
        device.settle(300);
        type(R.id.usernameEdit, email);
        type(R.id.passwordEdit, password);
        tap(R.id.loginButton);
    }
}
