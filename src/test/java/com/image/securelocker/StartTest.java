/*
 * Covers the splash screen's storage permission step. A grant with no saved user leads to PIN
 * setup, and a grant with a saved user leads to the fingerprint lock screen carrying the PIN. A
 * denial shows a quit message whose OK closes the splash. setUp leaves storage ungranted, so each
 * test decides the permission itself.
 */
package com.image.securelocker;

import static com.image.securelocker.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launcher starts SplashScreen, which asks for storage and moves on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        setUpDevice();
    }

    @Test
    public void grantedWithoutPinOpensPinSetup() {
        Activity splash = launch();
        assertTrue(splash instanceof SplashScreen);
        // The grant is recorded before the callback is delivered by hand, so the splash finds the
        // permission held as it continues.
        grantStorage();
        splash.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the splash to finish", splash::isFinishing);
        assertTrue(next(splash) instanceof PinSetupActivity);
    }

    @Test
    public void grantedWithPinOpensFingerprintLockScreenWithPin() {
        // Storage is granted before launch, so no result callback is delivered here; waitFor
        // covers the delay before the splash finishes.
        grantStorage();
        saveUser("2468", "me@mail.example");
        Activity splash = launch();
        waitFor("the splash to finish", splash::isFinishing);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(FPLockScreenOri.class.getName(), intent.getComponent().getClassName());
        assertEquals("2468", intent.getStringExtra("pwd"));
    }

    @Test
    public void deniedShowsQuitMessageAndOkCloses() {
        Activity splash = launch();
        splash.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(splash.getString(R.string.app_quit_msg), dialogMessage());
        confirm();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void turningTheDeviceWithTheQuitMessageUpKeepsTheSplash() {
        ActivityController<SplashScreen> splash = controller(new Intent(app(), SplashScreen.class));
        splash.get().onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // Rotating with the quit dialog showing must recreate the splash, not finish it.
        assertFalse(turn(splash).isFinishing());
    }
}
