package com.raltalix.digivents;

import com.raltalix.digivents.activities.SplashActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class SmokeTest extends AppTestBase {
    @Test
    public void splashStarts() {
        assertNotNull(avvia(SplashActivity.class, null));
    }
}
