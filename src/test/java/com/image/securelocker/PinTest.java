/*
 * Drives the PIN screens end to end under Robolectric: first-run setup and confirm, the
 * fingerprint opt-in, the recovery email, unlocking with a PIN or an authenticated sensor, and
 * Forgot PIN mailing. Statically imported helpers prepare the device, grant storage, launch
 * activities and press keys. lockScreen takes a saved user through the splash to the lock screen.
 * The Forgot PIN tests route the app's HTTP through the JVM proxy properties, either to a local
 * PinMailer server that writes to an outbox file or to a closed port, and tearDown removes those
 * properties afterwards.
 */
package com.image.securelocker;

import static com.image.securelocker.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import host.PinMailer;

/** PIN setup, recovery email, unlocking with PIN or finger, and Forgot PIN. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /**
     * Every test starts from a prepared device with storage already granted, so the splash's
     * permission step never blocks the flow.
     */
    @Before
    public void setUp() {
        setUpDevice();
        grantStorage();
    }

    /**
     * The Forgot PIN tests set JVM-wide proxy properties. Clearing them here keeps a later test in
     * the same JVM from sending its HTTP to a stopped server or a closed port.
     */
    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Reads the current text of a TextView as a String. A ClassCastException follows if the id
     * names a view of another kind.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The user is saved first, so the finished splash opens the fingerprint lock screen rather
     * than PIN setup, as StartTest checks. The screen returned by next is then used as the lock
     * screen.
     */
    private static FPLockScreenOri lockScreen(String pin, String email) {
        saveUser(pin, email);
        Activity splash = launch();
        waitFor("the splash to finish", splash::isFinishing);
        return next(splash);
    }

    /**
     * Trace: 123 leaves the prompt on setup, and an empty entry shows the three digits as
     * asterisks. Back drops the 3, and adding 34 makes 1234, which moves to the confirm prompt.
     * Confirming with 1235 raises the mismatch dialog and returns to setup. The six-digit 123456,
     * entered twice, is then handed to email setup in the pwd extra.
     */
    @Test
    public void pinSetupStartsOverOnMismatchThenOpensEmailSetupWithPin() {
        Activity splash = launch();
        waitFor("the splash to finish", splash::isFinishing);
        PinSetupActivity setup = next(splash);
        // With no sensor arranged, the fingerprint option is hidden; the next test shows it once
        // fingerprintSensor has been called.
        assertEquals(View.GONE, setup.findViewById(R.id.enable_fingerprint).getVisibility());
        enterPin(setup, "123");
        assertEquals(setup.getString(R.string.setup), text(setup, R.id.message1));
        enterPin(setup, "");
        assertEquals("* * *", text(setup, R.id.pin_indicator));
        setup.findViewById(R.id.back).performClick();
        enterPin(setup, "34");
        assertEquals(setup.getString(R.string.confirm_pin), text(setup, R.id.message1));
        enterPin(setup, "1235");
        assertEquals(setup.getString(R.string.pin_mismatch), dialogMessage());
        assertEquals(setup.getString(R.string.setup), text(setup, R.id.message1));
        enterPin(setup, "123456");
        enterPin(setup, "123456");
        Intent intent = shadowOf(setup).getNextStartedActivity();
        assertEquals(EmailSetUpActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("123456", intent.getStringExtra("pwd"));
    }

    @Test
    public void tickedFingerprintAsksPermissionBeforeEmailSetup() {
        fingerprintSensor(0);
        PinSetupActivity setup = start(new Intent(app(), PinSetupActivity.class));
        CheckBox box = setup.findViewById(R.id.enable_fingerprint);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setChecked(true);
        enterPin(setup, "1234");
        enterPin(setup, "1234");
        // Confirming with the box ticked requests USE_FINGERPRINT and leaves setup open. Only the
        // grant delivered below stores the preference and moves on to email setup.
        assertEquals(Manifest.permission.USE_FINGERPRINT, shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(setup).getNextStartedActivity().getAction());
        assertFalse(setup.isFinishing());
        // Robolectric records the permission request but does not answer it, so the result is
        // delivered by hand.
        setup.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PreferenceManager.getDefaultSharedPreferences(setup).getBoolean("prefs_finger_print", false));
        assertTrue(next(setup) instanceof EmailSetUpActivity);
    }

    @Test
    public void emailSetupRefusesEmptyThenSavesPinAndEmailAndOpensMainScreen() {
        Intent intent = new Intent(app(), EmailSetUpActivity.class).putExtra("pwd", "1234");
        EmailSetUpActivity email = start(intent);
        // Saving with an empty field shows the email_empty dialog and keeps the screen open. The
        // padded address set below is then stored trimmed, with the pwd extra saved as the PIN.
        email.findViewById(R.id.save).performClick();
        idle();
        assertEquals(email.getString(R.string.email_empty), dialogMessage());
        assertFalse(email.isFinishing());
        ((EditText) email.findViewById(R.id.email)).setText(" me@mail.example ");
        email.findViewById(R.id.save).performClick();
        UserData saved = Utils.loadData();
        assertEquals("1234", saved.pin);
        assertEquals("me@mail.example", saved.email);
        assertTrue(next(email) instanceof LockedItemsListActivity);
    }

    /**
     * When opened without a pwd extra, as Settings does, the screen is prefilled with the stored
     * email. It saves only the new address, keeps the PIN, and simply finishes instead of opening
     * another screen.
     */
    @Test
    public void emailFromSettingsChangesTheEmailOnly() {
        saveUser("1234", "old@mail.example");
        EmailSetUpActivity email = start(new Intent(app(), EmailSetUpActivity.class));
        EditText field = email.findViewById(R.id.email);
        assertEquals("old@mail.example", field.getText().toString());
        field.setText("new@mail.example");
        email.findViewById(R.id.save).performClick();
        assertTrue(email.isFinishing());
        assertNull(shadowOf(email).getNextStartedActivity());
        assertEquals("1234", Utils.loadData().pin);
        assertEquals("new@mail.example", Utils.loadData().email);
    }

    @Test
    public void unlockWithPin() {
        FPLockScreenOri lock = lockScreen("2580", "me@mail.example");
        // The stored PIN has four digits, so three digits raise no dialog and the indicator marks
        // three of its four positions.
        enterPin(lock, "258");
        assertNull(dialogMessage());
        assertEquals("\u25CF\u25CF\u25CF\u25CB", text(lock, R.id.pin_indicator));
        lock.findViewById(R.id.back).performClick();
        // Back removes the 8, so 25 plus 01 makes 2501, a full but wrong PIN. The mismatch dialog
        // appears and every indicator position goes back to the empty mark.
        enterPin(lock, "01");
        assertEquals(lock.getString(R.string.pin_mismatch), dialogMessage());
        assertEquals("\u25CB\u25CB\u25CB\u25CB", text(lock, R.id.pin_indicator));
        assertFalse(lock.isFinishing());
        enterPin(lock, "2580");
        assertTrue(lock.isFinishing());
        assertTrue(next(lock) instanceof LockedItemsListActivity);
    }

    @Test
    public void unlockWithEnrolledFingerWhenEnabled() {
        // The permission, the sensor and the stored preference are all arranged before launch.
        // authenticationSucceeds then unlocks the screen the same way a correct PIN does.
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = fingerprintSensor(1);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefs_finger_print", true).commit();
        FPLockScreenOri lock = lockScreen("2580", "me@mail.example");
        sensor.authenticationSucceeds();
        idle();
        assertTrue(lock.isFinishing());
        assertTrue(next(lock) instanceof LockedItemsListActivity);
    }

    /**
     * Taps Forgot PIN, checks that the confirmation names the stored address, and accepts it. The
     * send finishes later, so callers wait for its result dialog.
     */
    private static void askForPin(LockScreen lock) {
        lock.findViewById(R.id.forgot_pwd).performClick();
        idle();
        assertEquals(lock.getString(R.string.alert_send_pin, "me@mail.example"), dialogMessage());
        confirm();
    }

    @Test
    public void forgotPinMailsThePinThroughTheMailer() throws Exception {
        // PinMailer listens on a free port (0) and records what it receives in the outbox.
        // Pointing the proxy at it makes the app's request land there, and the outbox must then
        // hold exactly the one line naming the address and the PIN.
        File outbox = File.createTempFile("outbox", ".txt");
        HttpServer mailer = PinMailer.start(0, outbox);
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(mailer.getAddress().getPort()));
            FPLockScreenOri lock = lockScreen("2580", "me@mail.example");
            askForPin(lock);
            String success = lock.getString(R.string.send_pin_success, "me@mail.example");
            waitFor("the mailer's answer", () -> success.equals(dialogMessage()));
            assertEquals("to=me@mail.example pin=2580\n", new String(Files.readAllBytes(outbox.toPath())));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server bound.
            mailer.stop(0);
        }
    }

    /** Points the mailer's address at a port where nothing answers. */
    private static void mailerDown() throws Exception {
        // Binds port 0 to learn a free port number, then closes the socket so that connections to
        // that port are refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Test
    public void forgotPinWithTheMailerDownFails() throws Exception {
        mailerDown();
        FPLockScreenOri lock = lockScreen("2580", "me@mail.example");
        askForPin(lock);
        String failed = lock.getString(R.string.send_pin_failed);
        // The failure dialog arrives asynchronously, so waitFor polls until it shows.
        waitFor("the failure", () -> failed.equals(dialogMessage()));
    }

    /**
     * Trace: the send is held in the background queue while the lock screen is paused, saved and
     * stopped. The held task then runs and fails. Its failure dialog must still appear after
     * restart and resume, rather than being lost while the screen was away.
     */
    @Test
    public void forgotPinAnswerWaitsForTheUserWhoLeft() throws Exception {
        mailerDown();
        saveUser("2580", "me@mail.example");
        ((ILApplication) app()).loadUserData();
        ActivityController<FPLockScreenOri> lock = controller(new Intent(app(), FPLockScreenOri.class).putExtra("pwd", "2580"));
        List<Runnable> background = holdBackgroundWork();
        askForPin(lock.get());
        lock.pause().saveInstanceState(new Bundle()).stop();
        background.get(0).run();
        idle();
        lock.restart().resume();
        idle();
        assertEquals(lock.get().getString(R.string.send_pin_failed), dialogMessage());
    }

    /**
     * Each screen is rotated while a dialog is up: the PIN mismatch, the empty email, and the
     * Forgot PIN confirmation after a wrong PIN. The final check is that rotation recreates the
     * lock screen rather than finishing it.
     */
    @Test
    public void dialogsSurviveTurningTheDevice() {
        ActivityController<PinSetupActivity> setup = controller(new Intent(app(), PinSetupActivity.class));
        enterPin(setup.get(), "1234");
        enterPin(setup.get(), "5678");
        turn(setup);
        ActivityController<EmailSetUpActivity> email = controller(new Intent(app(), EmailSetUpActivity.class));
        email.get().findViewById(R.id.save).performClick();
        turn(email);
        saveUser("2580", "me@mail.example");
        ((ILApplication) app()).loadUserData();
        ActivityController<FPLockScreenOri> lock = controller(new Intent(app(), FPLockScreenOri.class).putExtra("pwd", "2580"));
        enterPin(lock.get(), "0000");
        turn(lock).findViewById(R.id.forgot_pwd).performClick();
        idle();
        assertFalse(turn(lock).isFinishing());
    }
}
