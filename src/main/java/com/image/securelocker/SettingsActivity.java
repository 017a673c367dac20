/*
 * Shows a new SettingsFragment as the whole content on each create and passes every permission
 * result on to it, so the fragment's own request gets its answer.
 */
package com.image.securelocker;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Hosts SettingsFragment and hands it the result of the fingerprint permission it asks for.
 */
public class SettingsActivity extends BaseActivity {

    SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, mSettingsFragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The field is set in onCreate, so it points at the fragment this instance added.
        mSettingsFragment.onPermissionChange(requestCode, permissions, grantResults);
    }
}
