/*
 * Starts from the launch intent the package manager gives and opens the activity that the splash
 * starts next. It checks that with no saved state this is MobileNumberActivity, then writes a
 * screenshot of it. Native graphics mode lets that screenshot render real pixels.
 */
package com.elbelia.mobileapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command: the manifest's launcher on a fresh install, and a PNG of the screen it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void freshInstallAsksForTheMobileNumber() throws Exception {
        Application app = AppHost.start();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = AppHost.open(launch);
        Activity shown = AppHost.open(AppHost.next(splash));
        assertEquals(MobileNumberActivity.class, shown.getClass());
        AppHost.screenshot(shown, "target/start-screen.png");
    }
}
