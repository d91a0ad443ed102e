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
        v.performClick();
        device.settle(200);
    }

    protected void type(int id, String text) {
        ((EditText) fg().findViewById(id)).setText(text);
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
