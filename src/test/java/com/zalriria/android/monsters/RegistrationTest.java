/*
 * Checks the new-account form and the child list reached from settings against the test server.
 * openNewAccount and openStoredAccountsChildren bring the app to each screen, and fill and
 * fillChild set text fields and spinner positions. fieldError reads an EditText's inline error,
 * error resolves an app string so it can be compared with what is shown, and serverChild reads the
 * account's children back from the server. Toast checks call device.newToasts once with the result
 * ignored, then again after each step.
 */
package com.zalriria.android.monsters;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalriria.android.monsters.registration.RegistrationActivity;

import org.junit.Test;

public class RegistrationTest extends AppTest {
    /**
     * Starts from the login screen and taps the new account button; the test fails if the
     * registration screen does not appear within 5 s.
     */
    private RegistrationActivity openNewAccount() {
        device.launch();
        device.settle(300);
        tap(R.id.newAccButton);
        RegistrationActivity ra = device.waitForActivity(RegistrationActivity.class, 5000);
        assertNotNull(ra);
        return ra;
    }

    /**
     * Types the three text fields and selects the month and year spinners by index. The year index
     * comes from yearsAgo, except where a test passes 0 directly.
     */
    private void fill(String email, String pw, String confirm, int month, int yearsBack) {
        type(R.id.regFieldEmail, email);
        type(R.id.regFieldPassword, pw);
        type(R.id.regFieldConfirm, confirm);
        ((Spinner) fg().findViewById(R.id.regFieldBirthMon)).setSelection(month);
        Spinner years = (Spinner) fg().findViewById(R.id.regFieldBirthYear);
        years.setSelection(yearsBack);
        device.settle(200);
    }

    /**
     * Returns the error set on that EditText as a string, or null when it has none.
     */
    private String fieldError(int id) {
        CharSequence e = ((EditText) fg().findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    private String error(int stringId) {
        return fg().getString(stringId);
    }

    /** Selection index of a year that many years ago. */
    private static int yearsAgo(int n) {
        // The index is offset by the gap between the current year and the 2026 in this expression,
        // plus one. When the current year is 2026, yearsAgo(30) gives 31 and yearsAgo(5) gives 6.
        return 2026 - java.time.LocalDate.now().getYear() + n + 1;
    }

    @Test
    public void eachFieldCheckShowsItsErrorAndGoodInputCreatesTheAccount() {
        openNewAccount();
        // Each attempt below breaks one rule and reads the error where it appears: on a field for
        // the email and password checks, in a toast for the birth month and year.
        fill("", "secret1", "secret1", 3, yearsAgo(30));
        tap(R.id.registerNextButton);
        // An empty email and a malformed email give different errors on the email field.
        assertEquals(error(R.string._error_phrase_400), fieldError(R.id.regFieldEmail));
        fill("not-an-email", "secret1", "secret1", 3, yearsAgo(30));
        tap(R.id.registerNextButton);
        assertEquals(error(R.string._error_phrase_423), fieldError(R.id.regFieldEmail));
        fill("new@example.com", "", "", 3, yearsAgo(30));
        tap(R.id.registerNextButton);
        assertEquals(error(R.string._error_phrase_401), fieldError(R.id.regFieldPassword));
        // A three-letter password is rejected on the confirm field even though both entries match.
        fill("new@example.com", "abc", "abc", 3, yearsAgo(30));
        tap(R.id.registerNextButton);
        assertEquals(error(R.string._error_phrase_402), fieldError(R.id.regFieldConfirm));
        fill("new@example.com", "secret1", "secret2", 3, yearsAgo(30));
        tap(R.id.registerNextButton);
        assertEquals(error(R.string._error_phrase_404), fieldError(R.id.regFieldConfirm));
        // Called once with its result ignored, before the toast checks begin.
        device.newToasts();
        // Month index 0 and year index 0 each raise their own toast, and a birth year five years
        // back raises a third. None of these attempts creates the account.
        fill("new@example.com", "secret1", "secret1", 0, yearsAgo(30));
        tap(R.id.registerNextButton);
        assertTrue(device.newToasts().contains(error(R.string._error_phrase_428)));
        fill("new@example.com", "secret1", "secret1", 3, 0);
        tap(R.id.registerNextButton);
        assertTrue(device.newToasts().contains(error(R.string._error_phrase_429)));
        fill("new@example.com", "secret1", "secret1", 3, yearsAgo(5));
        tap(R.id.registerNextButton);
        assertTrue(device.newToasts().contains(error(R.string._error_phrase_430)));
        assertNull(server.account("new@example.com"));

        // Only the fully valid form creates the account on the server and moves on to the child
        // editor, after which the child list is requested.
        fill("new@example.com", "secret1", "secret1", 3, yearsAgo(30));
        tap(R.id.registerNextButton);
        assertTrue(device.waitFor(() -> server.account("new@example.com") != null, 10000));
        assertTrue(device.waitFor(() -> fg().findViewById(R.id.regEditChildFieldName) != null, 15000));
        assertTrue(server.requests().toString(), server.requests().contains("GET 127.0.0.1 /get_children"));
    }

    /** Login with the password remembered, then Settings > Children from the next start's form. */
    private RegistrationActivity openStoredAccountsChildren() {
        device.launch();
        device.settle(300);
        type(R.id.usernameEdit, "one@example.com");
        type(R.id.passwordEdit, "onepass");
        ((android.widget.CheckBox) fg().findViewById(R.id.rememberMyPassword)).setChecked(true);
        tap(R.id.loginButton);
        assertNotNull(device.waitForActivity(com.zalriria.android.monsters.playground.PlaygroundActivity.class, 20000));
        // Shutting the device down and relaunching starts a fresh run that still has the
        // remembered login, and settings is opened from it.
        device.shutDown();
        device.launch();
        device.settle(300);
        tap(R.id.loginSettingsButton);
        com.zalriria.android.monsters.settings.SettingsActivity sa = device.waitForActivity(com.zalriria.android.monsters.settings.SettingsActivity.class, 5000);
        // Position 1 is the Children entry of the settings list.
        sa.getListView().performItemClick(null, 1, 1);
        device.settle(300);
        RegistrationActivity ra = device.waitForActivity(RegistrationActivity.class, 5000);
        assertNotNull(ra);
        // The stored account already has the child Mia on the server, and the list must show her
        // before each test continues.
        assertTrue(device.waitFor(() -> childNames().contains("Mia"), 15000));
        return ra;
    }

    /**
     * Returns the shown child names in row order, reading only rows that exist as child views. It
     * returns an empty list while the list is missing or hidden, so callers can poll it.
     */
    private java.util.List<String> childNames() {
        java.util.List<String> names = new java.util.ArrayList<>();
        ListView list = (ListView) fg().findViewById(R.id.regChildList);
        if (list == null || !list.isShown()) return names;
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.childName)).getText().toString());
        }
        return names;
    }

    private void fillChild(String name, int month, int year, int gender) {
        type(R.id.regEditChildFieldName, name);
        ((Spinner) fg().findViewById(R.id.regEditChildFieldBirthMon)).setSelection(month);
        ((Spinner) fg().findViewById(R.id.regEditChildFieldBirthYear)).setSelection(year);
        ((Spinner) fg().findViewById(R.id.regEditChildFieldGender)).setSelection(gender);
        device.settle(200);
    }

    /**
     * Scans the first account's children array on the server for a matching childname. It returns
     * null when none matches, which the tests use to prove that a rename removed the old name.
     */
    private com.google.gson.JsonObject serverChild(String name) {
        for (com.google.gson.JsonElement c : server.account("one@example.com").getAsJsonArray("children")) {
            if (c.getAsJsonObject().get("childname").getAsString().equals(name)) return c.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void storedAccountOpensItsChildListFromSettings() {
        openStoredAccountsChildren();
        assertEquals(java.util.Arrays.asList("Mia"), childNames());
        // The row shows the avatar the server sends (160x120), not the loading or error image
        ListView list = (ListView) fg().findViewById(R.id.regChildList);
        // Polls until the first row's ImageView holds a bitmap exactly 160 pixels wide.
        assertTrue(device.waitFor(() -> {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.childAvatar)).getDrawable();
            return d instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() == 160;
        }, 10000));
    }

    @Test
    public void addedChildIsOnTheServerAndInTheListWithItsAvatar() {
        openStoredAccountsChildren();
        tap(R.id.registerAddMoreButton);
        // Spinner indexes: month 2 becomes -02-01 at the end of the stored birth date, and gender
        // 2 becomes female, as asserted below.
        fillChild("Zoe", 2, 4, 2);
        tap(R.id.registerDoneButton);
        assertTrue(device.waitFor(() -> childNames().contains("Zoe"), 15000));
        com.google.gson.JsonObject zoe = serverChild("Zoe");
        assertEquals("female", zoe.get("gender").getAsString());
        assertTrue(zoe.get("dob").getAsString().endsWith("-02-01"));
        // The avatar request path contains the new child's server id.
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.contains("/avatars/" + zoe.get("childid").getAsString() + "/")));
    }

    @Test
    public void editedChildIsUpdatedAndAFourthChildIsRefused() {
        openStoredAccountsChildren();
        ListView list = (ListView) fg().findViewById(R.id.regChildList);
        // Clicking the first row opens the editor filled with that child's name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        device.settle(300);
        assertEquals("Mia", ((EditText) fg().findViewById(R.id.regEditChildFieldName)).getText().toString());
        // Month 7 and gender 1 are stored as -07-01 and male. The old name must disappear from the
        // server, which shows an update rather than an addition.
        fillChild("Maya", 7, 3, 1);
        tap(R.id.registerDoneButton);
        assertTrue(device.waitFor(() -> childNames().contains("Maya") && serverChild("Mia") == null, 15000));
        assertEquals("male", serverChild("Maya").get("gender").getAsString());
        assertTrue(serverChild("Maya").get("dob").getAsString().endsWith("-07-01"));

        // Ben is filled into a blank form, and the second tap on add-more saves him.
        tap(R.id.registerAddMoreButton);
        fillChild("Ben", 1, 2, 1);
        device.newToasts();
        tap(R.id.registerAddMoreButton);
        assertTrue(device.waitFor(() -> serverChild("Ben") != null, 10000));
        device.settle(500);
        // The edit was no addition: two children, a third may still be added
        assertFalse(device.newToasts().contains(fg().getString(R.string._error_phrase_425)));
        assertTrue(fg().findViewById(R.id.regEditChildFieldName).isShown());
        fillChild("Cat", 1, 2, 2);
        tap(R.id.registerAddMoreButton);
        assertTrue(device.waitFor(() -> serverChild("Cat") != null, 10000));
        // The limit toast appears only with Cat's save, and the server then holds three children.
        assertTrue(device.newToasts().contains(fg().getString(R.string._error_phrase_425)));
        assertEquals(3, server.account("one@example.com").getAsJsonArray("children").size());
    }

    @Test
    public void termsOfUseViewerOpensAndBothButtonsCloseIt() {
        openNewAccount();
        tap(R.id.regTermsOfUseLink);
        // Device.find locates the terms WebView by its type under the window's decor view.
        android.webkit.WebView web = com.zalriria.stubs.device.Device.find(fg().getWindow().getDecorView(), android.webkit.WebView.class);
        assertNotNull(web);
        device.pageLoaded();
        assertTrue(web.isShown());
        // The page is read from the last loadDataWithBaseURL call, and its data must reference the
        // terms page.
        String page = org.robolectric.Shadows.shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : org.robolectric.Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(String.valueOf(page), String.valueOf(page).contains("/pages/terms.html"));
        // Both the confirm and the cancel action hide the viewer, and the form stays visible.
        device.alert("confirm");
        assertFalse(web.isShown());
        assertTrue(fg().findViewById(R.id.regFieldEmail).isShown());
        tap(R.id.regTermsOfUseLink);
        device.pageLoaded();
        assertTrue(web.isShown());
        device.alert("cancel");
        assertFalse(web.isShown());
    }
}
