/*
 * Covers logging in and out, the child chooser, guest play, and the intents that start the app's
 * session, shortcut, harness and auto-registration activities. Login tests read the server's
 * ordered request log to check call order, and they read Preferences for the current child, user
 * and session state. pa() supplies the app package so that intents can address activities by class
 * name.
 */
package com.zalriria.android.monsters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zalriria.android.monsters.launch.ShortcutCreatorActivity;
import com.zalriria.android.monsters.server.ServerSessionActivity;
import com.zalriria.common.child.ChildChooserDialogFragment;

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
        // Login must make 501 the current child.
        assertEquals("501", new Preferences(pa).currentChildId());
        String seen = String.join("\n", server.requests());
        // indexOf compares the first occurrence of each path in the joined log: sync must come
        // before login, and the child list before the media feed.
        assertTrue(seen, seen.indexOf("/sync") < seen.indexOf("/login"));
        assertTrue(seen, seen.indexOf("/get_children") < seen.indexOf("/media_feed"));
        assertTrue(seen, seen.contains("/playground"));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndForm() {
        logIn("one@example.com", "nope");
        // The server's wrong-password message must reach a toast, and the login form must be in
        // front again.
        device.waitFor(() -> device.newToasts().stream().anyMatch(t -> t.contains("The email or password is incorrect.")), 15000);
        assertNotNull(device.waitForActivity(LoginActivity.class, 10000));
    }

    @Test
    public void rememberedPasswordFillsTheFormOnNextStart() {
        device.launch();
        device.settle(300);
        type(R.id.usernameEdit, "one@example.com");
        type(R.id.passwordEdit, "onepass");
        ((CheckBox) fg().findViewById(R.id.rememberMyPassword)).setChecked(true);
        tap(R.id.loginButton);
        assertNotNull(device.waitForActivity(PlaygroundActivity.class, 20000));
        // After shutdown and relaunch, both fields must be prefilled and the box must still be
        // checked.
        device.shutDown();
        device.launch();
        device.settle(300);
        assertEquals("one@example.com", ((EditText) fg().findViewById(R.id.usernameEdit)).getText().toString());
        assertEquals("onepass", ((EditText) fg().findViewById(R.id.passwordEdit)).getText().toString());
        assertTrue(((CheckBox) fg().findViewById(R.id.rememberMyPassword)).isChecked());
    }

    @Test
    public void skipPlaysAsGuestWithTheNagPage() {
        PlaygroundActivity pa = playAsGuest();
        assertNotNull(pa);
        // A guest uses the app's generic user id and is shown the nag page, and the playground is
        // still fetched from the server.
        assertEquals(pa.getString(R.string.generic_user_id), new Preferences(pa).currentUserId());
        assertTrue(device.waitFor(() -> {
            WebView w = (WebView) pa.findViewById(R.id.interstitial_messageBox);
            return w != null && String.valueOf(shadowOf(w).getLastLoadedUrl()).contains("nag.html");
        }, 20000));
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.endsWith("/playground")));
    }

    @Test
    public void chooserListsTheChildrenAndOpensThePickedOne() {
        logIn("two@example.com", "twopass");
        // Waits until the session activity's newFragment has a view, because the chooser's child
        // area is read from it.
        assertTrue(device.waitFor(() -> fg() instanceof ServerSessionActivity && ((ServerSessionActivity) fg()).newFragment != null
                && ((ServerSessionActivity) fg()).newFragment.getView() != null, 20000));
        RelativeLayout area = (RelativeLayout) ((ServerSessionActivity) fg()).newFragment.getView().findViewById(R.id.childArea);
        android.view.View ada = null;
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 0; i < area.getChildCount(); i++) {
            // Each entry in the area is a ChildView with a name and an image; the second account
            // has exactly Leo and Ada.
            ChildChooserDialogFragment.ChildView cv = (ChildChooserDialogFragment.ChildView) area.getChildAt(i);
            names.add(cv.mName.getText().toString());
            assertNotNull(cv.mImage);
            if (cv.mName.getText().toString().equals("Ada")) ada = cv;
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Leo", "Ada")), names);
        assertEquals(2, area.getChildCount());
        ada.performClick();
        PlaygroundActivity pa = device.waitForActivity(PlaygroundActivity.class, 20000);
        assertNotNull(pa);
        assertEquals("602", new Preferences(pa).currentChildId());
        // The stored age is the number of whole years between Ada's birth date, as used here, and
        // today, computed with Period so the check holds in any year.
        assertEquals(String.valueOf(java.time.Period.between(java.time.LocalDate.parse("2020-09-01"), java.time.LocalDate.now()).getYears()),
                new Preferences(pa).currentChildAge());
    }

    @Test
    public void backOnTheChooserTakesTheFirstChild() {
        logIn("two@example.com", "twopass");
        // Pressing back while the chooser dialog is open picks the first child, 601.
        assertTrue(device.waitFor(() -> device.dialog() != null, 20000));
        device.back();
        PlaygroundActivity pa = device.waitForActivity(PlaygroundActivity.class, 20000);
        assertNotNull(pa);
        assertEquals("601", new Preferences(pa).currentChildId());
    }

    @Test
    public void backOnRootPlaygroundLogsOut() {
        logIn("one@example.com", "onepass");
        PlaygroundActivity pa = device.waitForActivity(PlaygroundActivity.class, 20000);
        // Waits for the pager so that back is pressed on the root playground and not while it is
        // still loading.
        device.waitFor(() -> pa.findViewById(R.id.pager) != null && pa.findViewById(R.id.pager).isShown(), 30000);
        device.back();
        device.settle(1000);
        // Back on the root sets the session state to stateLogout.
        assertEquals("stateLogout", new Preferences(pa).serverSessionState());
    }

    @Test
    public void sessionMenuLogoutClearsTheSession() {
        logIn("one@example.com", "onepass");
        assertNotNull(device.waitForActivity(PlaygroundActivity.class, 20000));
        // The child chooser's session screen, as the playground opens it
        Intent i = new Intent().setClassName(pa(), ServerSessionActivity.class.getName());
        // The extra is given as the string "true". Logout from the menu must finish the activity
        // and leave the token null or empty.
        i.putExtra("gotoChildChooserKey", "true");
        ServerSessionActivity ssa = (ServerSessionActivity) device.start(i);
        shadowOf(ssa).clickMenuItem(R.id.logoutMenu);
        assertTrue(ssa.isFinishing());
        String token = new Preferences(ssa).loginToken();
        assertTrue(token, token == null || token.isEmpty());
        assertEquals("stateLogout", new Preferences(ssa).serverSessionState());
    }

    @Test
    public void hostCommandDeletesAnAccount() {
        device.launch();
        device.settle(500);
        // Started with deleteAccount and credentials, the session activity must remove that
        // account from the server.
        Intent i = new Intent().setClassName(pa(), ServerSessionActivity.class.getName());
        i.putExtra("deleteAccount", "true");
        i.putExtra("email", "test.parent@example.com");
        i.putExtra("password", "testpass");
        device.start(i);
        assertTrue(device.waitFor(() -> server.account("test.parent@example.com") == null, 15000));
    }

    @Test
    public void hostCommandSyncsAnAccountAndKeepsItsXid() {
        device.launch();
        device.settle(500);
        // Seeds a username, an xid and an empty token; the sync command must fill in a token and
        // leave the xid unchanged.
        Preferences prefs = new Preferences(device.foreground());
        prefs.saveUsername("one@example.com");
        prefs.xid("partner-77");
        prefs.loginToken("");
        device.start(new Intent().setClassName(pa(), ServerSessionActivity.class.getName()).putExtra("syncAccount", "true"));
        assertTrue(device.waitFor(() -> !prefs.loginToken().isEmpty(), 15000));
        assertEquals("partner-77", prefs.xid());
    }

    @Test
    public void shortcutNamesThisAppsLauncher() {
        // A shortcut request finishes at once with an install-shortcut result that targets the
        // launcher activity and is named Monsters.
        ShortcutCreatorActivity sc = (ShortcutCreatorActivity) device.start(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(pa(), ShortcutCreatorActivity.class.getName()));
        assertTrue(sc.isFinishing());
        Intent result = shadowOf(sc).getResultIntent();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", result.getAction());
        Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(new android.content.ComponentName(pa(), "com.zalriria.android.monsters.launch.LauncherActivity"), target.getComponent());
        assertEquals("Monsters", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void hostStartedPreflightHarnessAndAutoRegistration() {
        // Each activity here is started by class name.
        android.app.Activity harness = device.start(new Intent().setClassName(pa(), "com.zalriria.android.testharness.TestHarnessActivity"));
        assertTrue(harness.isFinishing());
        device.start(new Intent().setClassName(pa(), "com.zalriria.android.initialization.PreflightActivity"));
        // The preflight activity must hand over to the login form.
        assertNotNull(device.waitForActivity(LoginActivity.class, 5000));
        android.app.Activity auto = device.start(new Intent().setClassName(pa(), "com.zalriria.android.monsters.registration.RegistrationAutoActivity"));
        // Auto-registration must start the session activity with autoStart set to the string
        // "true", read from the next intent the shadow recorded.
        Intent next = shadowOf(auto).peekNextStartedActivity();
        assertEquals(ServerSessionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("true", next.getStringExtra("autoStart"));
        // It logs in as the guest and plays as the guest's child
        assertNotNull(device.waitForActivity(PlaygroundActivity.class, 20000));
        assertEquals(auto.getString(R.string.generic_child_id), new Preferences(auto).currentChildId());
        assertEquals(auto.getString(R.string.generic_user_email), new Preferences(auto).getUsername());
    }

    /**
     * The package name that the intents in this class use to address activities by class name.
     */
    private static String pa() {
        return "com.zalriria.android.monsters";
    }
}
