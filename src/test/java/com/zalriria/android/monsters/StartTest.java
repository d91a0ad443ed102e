package com.zalriria.android.monsters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalriria.android.monsters.launch.LauncherActivity;
import com.zalriria.android.monsters.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensLoginForm() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.usernameEdit) instanceof EditText);
        assertTrue(login.findViewById(R.id.passwordEdit) instanceof EditText);
        assertTrue(login.findViewById(R.id.rememberMyPassword) instanceof CheckBox);
        assertEquals("Login", ((Button) login.findViewById(R.id.loginButton)).getText().toString());
        assertNotNull(login.findViewById(R.id.loginSkipButton));
        assertNotNull(login.findViewById(R.id.newAccButton));
        assertNotNull(login.findViewById(R.id.loginSettingsButton));
        assertTrue(((TextView) login.findViewById(R.id.loginVersionDetails)).getText().toString().contains("1.0.1"));
    }
}
