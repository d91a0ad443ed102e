package com.zalriria.android.monsters;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.zalriria.android.monsters.playground.PlaygroundActivity;

import org.junit.Test;

public class PlaygroundTest extends AppTest {
    @Test
    public void rootPlaygroundShowsServerTilesWithPosters() {
        logIn("one@example.com", "onepass");
        PlaygroundActivity pa = device.waitForActivity(PlaygroundActivity.class, 20000);
        assertNotNull(pa);
        device.waitFor(() -> pa.findViewById(R.id.pager) != null && pa.findViewById(R.id.pager).isShown(), 30000);
        ViewPager pager = (ViewPager) pa.findViewById(R.id.pager);
        assertNotNull(pager);
        Button first = (Button) pager.findViewById(R.id.button1);
        assertTrue(first.getText().toString(), first.getText().toString().contains("More games"));
    }
}
