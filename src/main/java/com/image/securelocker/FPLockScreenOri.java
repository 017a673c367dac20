package com.image.securelocker;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * The PIN lock screen plus fingerprint unlock. While the screen is shown it listens for a finger
 * when fingerprint unlock is on in Settings, the permission is granted and a finger is enrolled;
 * a recognised finger unlocks as the right PIN does.
 */
public class FPLockScreenOri extends LockScreen {

    CancellationSignal mCancellationSignal;

    @Override
    protected void onResume() {
        super.onResume();
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(SettingsFragment.PREFERENCES_FINGER_PRINT, false);
        FingerprintManagerCompat fm = FingerprintManagerCompat.from(this);
        if (enabled
                && ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                && fm.isHardwareDetected() && fm.hasEnrolledFingerprints()) {
            mCancellationSignal = new CancellationSignal();
            fm.authenticate(null, 0, mCancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    unlock();
                }
            }, null);
        }
    }

    @Override
    protected void onPause() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
        super.onPause();
    }
}
