/*
 * Builds the settings screen from an XML preference resource and wires each entry to an action:
 * opening the PIN or email setup screens, opening the store listing, composing a support email and
 * toggling fingerprint unlock. The fingerprint checkbox runs its checks only when it becomes
 * ticked, in this order: runtime permission, then hardware, then enrolled fingerprints. A
 * permission answer is handled in onPermissionChange, which unticks the box and stores the value
 * itself. That method is not a framework callback, so the result reaches it only if the hosting
 * code forwards it. The application object supplies the saved email that is shown as the email
 * entry's summary on each resume.
 */
package com.image.securelocker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.flurry.android.FlurryAgent;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Keys of the entries declared in the settings XML, which findPreference looks up by exact
     * string. A key missing from that resource makes findPreference return null, and the listener
     * setup in init then throws.
     */
    public static final String PREFERENCES_PIN_CHANGE = "prefs_pin_change",
            PREFERENCES_EMAIL_CHANGE = "prefs_email_change",
            PREFERENCES_VERSION = "prefs_version",
            PREFERENCES_RATE_US = "prefs_rate_us",
            PREFERENCES_FEEDBACK = "prefs_feedback",
            PREFERENCES_FINGER_PRINT = "prefs_finger_print";

    /**
     * Taken from the hosting activity in init. It serves as the Context for toasts and preference
     * writes, and onResume reads the stored email from it.
     */
    ILApplication mApplication;

    Preference mEmail;
    CheckBoxPreference fp;
    public static final String PERMISSION_FP_NAME = "android.permission.USE_FINGERPRINT";
    /**
     * Request code passed to requestPermissions and matched again in onPermissionChange.
     */
    public static final int PERMISSION_FINGER_PRINT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before init, or every findPreference call there would
        // return null.
        addPreferencesFromResource(R.xml.setttings);
        init();
    }

    private void init() {
        // With versionName "1.2" and versionCode 12 the summary reads "1.2 - 12". If the package
        // lookup fails, the summary keeps whatever the XML declares.
        Preference version = findPreference(PREFERENCES_VERSION);
        PackageInfo packageInfo;
        try {
            Activity activity = getActivity();
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version.setSummary(packageInfo.versionName + " - " + packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The cast assumes the application class is ILApplication; any other application class
        // throws ClassCastException here.
        mApplication = (ILApplication) getActivity().getApplication();

        // Change pin
        Preference pinChange = findPreference(PREFERENCES_PIN_CHANGE);
        pinChange.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), PinSetupActivity.class);
                startActivity(i);
                // Returning false leaves the click to the default preference handling once the
                // activity has been started.
                return false;
            }
        });

        // Change email
        mEmail = findPreference(PREFERENCES_EMAIL_CHANGE);
        mEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), EmailSetUpActivity.class);
                startActivity(i);
                return false;
            }
        });

        // Rate us
        Preference rate = findPreference(PREFERENCES_RATE_US);
        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Records an analytics event before the store is opened.
                FlurryAgent.logEvent("RATE_SETTINGS");
                launchStore();
                return false;
            }
        });

        // Send Feedback
        Preference feedback = findPreference(PREFERENCES_FEEDBACK);
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendEmail();
                return false;
            }
        });

        // fingerprint
        fp = (CheckBoxPreference) findPreference(PREFERENCES_FINGER_PRINT);

        fp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // only validate when the checkbox has just been checked
                if ((((CheckBoxPreference) preference).isChecked())) {

                    // Without the permission the box stays ticked, and the outcome is settled in
                    // onPermissionChange after the user answers the system dialog.
                    if (!hasFPPermission()) {
                        requestPermission();

                    } else if (!isFingerServicesAvailable()) {
                        Toast.makeText(mApplication, getString(R.string.no_fp_hardware), Toast.LENGTH_SHORT).show();
                        // the box is already ticked and saved when this listener runs
                        fp.setChecked(false);
                        return false;
                    } else if (!isFingerPrintSet())
                        Toast.makeText(mApplication, getString(R.string.no_fingerprints), Toast.LENGTH_SHORT).show();
                    // With hardware present but no enrolled fingerprints, the box stays ticked and
                    // only the warning toast is shown.
                    return true;

                }

                // Unticking needs no checks, so the new unticked state is kept as is.
                return true;
            }
        });

        isFingerServicesAvailable();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the screen returns, so an email stored in the shared user data while
        // away shows up on coming back. An empty or missing email leaves the summary unchanged.
        if (mApplication != null && mApplication.mUserData != null && !TextUtils.isEmpty(mApplication.mUserData.email))
            mEmail.setSummary(mApplication.mUserData.email);
    }

    // Where this app to be found on the market
    private void launchStore() {
        // The link is the store_link string with this package name appended directly to it.
        String storeLink = getString(R.string.store_link) + getActivity().getPackageName();
        Uri uri = Uri.parse(storeLink);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            // The rated flag is committed before the launch, so it stays true even when no app can
            // open the link and the toast is shown instead.
            mApplication.getSharedPreferences(Utils.PREFS_FILE, Context.MODE_PRIVATE).edit().putBoolean(Utils.PREFS_RATED, true).commit();
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }

    private void sendEmail() {
        String address = "mailto:support@mail.example";
        Uri uri = Uri.parse(address);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);
        // Stays empty if the package lookup fails, and the subject then lacks the version part.
        // With versionName "1.2" the subject reads the app name followed by " v:  1.2 : gp".
        String version = "";
        Activity activity = getActivity();
        try {
            version = " v:  " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String s = getString(R.string.app_name) + version + " : gp";
        intent.putExtra(Intent.EXTRA_SUBJECT, s);
        // The body begins with the device model, brand, Android release and SDK level, followed by
        // blank lines for the user's own message.
        intent.putExtra(Intent.EXTRA_TEXT, "Model: " + Build.MODEL + "/" + Build.BRAND + " \nAndroid Version: " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\n\n");

        // ACTION_SENDTO with a mailto URI limits the handlers to email apps. When none is
        // installed, the toast is shown instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Could not launch email composer", Toast.LENGTH_SHORT).show();
        }
    }


    private boolean hasFPPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), PERMISSION_FP_NAME) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when a request was actually sent. The user's answer arrives later as a
     * permission result carrying request code PERMISSION_FINGER_PRINT.
     */
    private boolean requestPermission() {
        boolean flag = false;
        int hasPerm = ContextCompat.checkSelfPermission(getActivity(), PERMISSION_FP_NAME);
        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{PERMISSION_FP_NAME}, PERMISSION_FINGER_PRINT);
            flag = true;
        }
        return flag;
    }


    /**
     * Only request code PERMISSION_FINGER_PRINT is handled. A grant writes true under the
     * checkbox's key in the default shared preferences, matching the box that is already ticked. A
     * denial, or an empty result array such as when the request is interrupted, unticks the box
     * and writes false.
     */
    public void onPermissionChange(int code, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        switch (code) {
            case PERMISSION_FINGER_PRINT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PreferenceManager.getDefaultSharedPreferences(mApplication).edit().putBoolean(PREFERENCES_FINGER_PRINT, true).commit();
                    Toast.makeText(getActivity(), "granted", Toast.LENGTH_SHORT).show();
                } else {
                    fp.setChecked(false);
                    PreferenceManager.getDefaultSharedPreferences(mApplication).edit().putBoolean(PREFERENCES_FINGER_PRINT, false).commit();
                    Toast.makeText(getActivity(), getString(R.string.feature_not_available), Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }


    // True when fingerprint hardware is present, whether or not fingerprints are enrolled
    private boolean isFingerServicesAvailable() {
        boolean isAvailable = false;
        // FingerprintManager requires API level 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the permission, and below API 23, this reports false before the fingerprint
            // manager is ever consulted.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                FingerprintManager fingerprintManager =
                        (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null) {
                    if (fingerprintManager.isHardwareDetected()) {
                        fingerprintManager.hasEnrolledFingerprints();
                        isAvailable = true;
                    }
                }
            }
        }
        return isAvailable;
    }

    private boolean isFingerPrintSet() {
        boolean isAvailable = false;
        // FingerprintManager requires API level 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                FingerprintManager fingerprintManager =
                        (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null) {
                    // Unlike isFingerServicesAvailable, this checks enrolment, not hardware
                    // presence. The click listener calls it only after hardware has been
                    // confirmed.
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        isAvailable = true;
                    }
                }
            }
        }
        return isAvailable;
    }
}
