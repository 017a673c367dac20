/*
 * Opens Settings the way a user does, through the main screen's menu. It then clicks each
 * preference and checks the screen or intent that opens, what gets stored, and which toast
 * appears. setUp stores a user with PIN 1234, so the summaries and the PIN change have data, and
 * it keeps the activity and its fragment for the helpers. click triggers a preference and drains
 * the main looper, and opened reads the next intent the settings activity started.
 */
package com.image.securelocker;

import static com.image.securelocker.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Both are set in setUp; the fragment is read from the activity's field rather than looked up.
     */
    SettingsActivity mSettings;
    SettingsFragment mFragment;

    @Before
    public void setUp() {
        setUpDevice();
        grantStorage();
        saveUser("1234", "me@mail.example");
        ((ILApplication) app()).loadUserData();
        LockedItemsListActivity main = start(new Intent(app(), LockedItemsListActivity.class));
        // clickMenuItem returns whether the item was handled; the settings screen is then taken
        // from the next started activity.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        mSettings = next(main);
        mFragment = mSettings.mSettingsFragment;
    }

    private Preference click(String key) {
        Preference preference = mFragment.findPreference(key);
        // Passing the preference screen as the parent routes the click through the fragment's
        // tree-click handling. idle then lets posted work finish before the test reads results.
        preference.performClick(mFragment.getPreferenceScreen());
        idle();
        return preference;
    }

    private Intent opened() {
        return shadowOf(mSettings).getNextStartedActivity();
    }

    @Test
    public void versionAndEmailSummaries() {
        // The version summary joins two values with " - ", and the email summary is the stored
        // address.
        assertEquals("1.0 - 1", mFragment.findPreference("prefs_version").getSummary());
        assertEquals("me@mail.example", mFragment.findPreference("prefs_email_change").getSummary());
    }

    @Test
    public void changePinAsksForTheNewOneTwiceAndSavesIt() {
        click("prefs_pin_change");
        // The prompt reads enter_new_pin rather than setup. Confirming 9876 replaces only the PIN,
        // shows a success toast, and finishes instead of going on to email setup.
        PinSetupActivity setup = start(opened());
        assertEquals(setup.getString(R.string.enter_new_pin), ((android.widget.TextView) setup.findViewById(R.id.message1)).getText());
        enterPin(setup, "9876");
        enterPin(setup, "9876");
        assertEquals("9876", Utils.loadData().pin);
        assertEquals("me@mail.example", Utils.loadData().email);
        assertEquals(setup.getString(R.string.pin_change_success), ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void changeEmailOpensEmailSetupWithoutPin() {
        click("prefs_email_change");
        Intent intent = opened();
        assertEquals(EmailSetUpActivity.class.getName(), intent.getComponent().getClassName());
        // The missing pwd extra is what makes email setup change only the address, as PinTest's
        // settings case shows.
        assertNull(intent.getStringExtra("pwd"));
    }

    @Test
    public void rateUsOpensTheStoreMarksRatedAndLogsTheEvent() {
        // The log is cleared first, so the entry read at index 0 comes from this click.
        ShadowLog.clear();
        click("prefs_rate_us");
        Intent intent = opened();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.image.securelocker", intent.getDataString());
        // The rated flag lives in the app's own preferences file, not in the default shared
        // preferences used by the fingerprint switch.
        assertTrue(app().getSharedPreferences(Utils.PREFS_FILE, Context.MODE_PRIVATE).getBoolean(Utils.PREFS_RATED, false));
        assertEquals("RATE_SETTINGS", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
    }

    @Test
    public void feedbackOpensAMailComposer() {
        click("prefs_feedback");
        Intent intent = opened();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:support@mail.example", intent.getDataString());
        assertTrue(intent.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Secure Locker v:  1.0"));
    }

    /**
     * Trace: a denied result unticks the box and shows feature_not_available, while a granted one
     * stores the flag. With the permission held, the next click shows no_fp_hardware and clears
     * both the box and the stored flag. Once fingerprintSensor(0) has run, the same click shows
     * no_fingerprints instead.
     */
    @Test
    public void fingerprintToggleAsksPermissionThenChecksHardwareAndFingers() {
        CheckBoxPreference fp = (CheckBoxPreference) click("prefs_finger_print");
        assertEquals(Manifest.permission.USE_FINGERPRINT, shadowOf(mSettings).getLastRequestedPermission().requestedPermissions[0]);
        mSettings.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(fp.isChecked());
        assertEquals(mSettings.getString(R.string.feature_not_available), ShadowToast.getTextOfLatestToast());

        click("prefs_finger_print");
        // The grant is recorded on the application before the callback, so any check the activity
        // makes afterwards finds the permission held.
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        mSettings.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("prefs_finger_print", false));

        click("prefs_finger_print");
        assertEquals(mSettings.getString(R.string.no_fp_hardware), ShadowToast.getTextOfLatestToast());
        assertFalse(fp.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("prefs_finger_print", true));
        fingerprintSensor(0);
        click("prefs_finger_print");
        assertEquals(mSettings.getString(R.string.no_fingerprints), ShadowToast.getTextOfLatestToast());
    }
}
