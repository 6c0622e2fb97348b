package com.raltalix.digivents;

import com.raltalix.digivents.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Digivents.class)
public class SmokeTest {
    @Test
    public void splashStarts() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(a);
    }
}
