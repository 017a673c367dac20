package com.image.securelocker;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;

public class PinSetupActivity extends BaseActivity {

    KeyPad mKeyPad;

    TextView mPinIndicator;
    TextView mMessage;

    CheckBox mEnableFingerprint;

    String mOldPassword;
    String mFirstPassword;
    String mEnteredPassword = "";
    String mEmail;

    public static  final int PERMISSION_FINGER_PRINT = 1;

    ILApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_setup);

        init();
    }

    private void init() {
        mApplication = (ILApplication) getApplication();
        if(!Utils.LOW_ON_MEMORY)
            ((ImageView)findViewById(R.id.bg)).setImageDrawable(mApplication.getBG());

        Typeface typeface = Typeface.createFromAsset(
                getResources().getAssets(),"HelveticaNeueLTStd-Lt.otf" );

        if(mApplication.mUserData == null){
            mApplication.loadUserData();
        }

        mOldPassword = mApplication.mUserData.pin;

        mMessage = findViewById(R.id.message1);
        mMessage.setTypeface(typeface);
        ((TextView)findViewById(R.id.app_name)).setTypeface(typeface);


        if(!TextUtils.isEmpty(mOldPassword))
            mMessage.setText(R.string.enter_new_pin);

        mPinIndicator = findViewById(R.id.pin_indicator);
        mKeyPad = findViewById(R.id.keypad);
        mEnableFingerprint = findViewById(R.id.enable_fingerprint);

        if(!isHardwarePresent()) {
            mEnableFingerprint.setChecked(false);
            mEnableFingerprint.setVisibility(View.GONE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean(SettingsFragment.PREFERENCES_FINGER_PRINT, false).commit();
        }
        mKeyPad.setKeyPadListener(new KeyPad.KeypadListener() {
            @Override
            public void onKeyDown(int keyCode) {
                int pinLen = mEnteredPassword.length();
                // 100 = OK key, 99 = delete key, anything else is a digit
                if(keyCode==100){
                    if(pinLen >= 4){
                        if (TextUtils.isEmpty(mFirstPassword)) {
                            mFirstPassword = mEnteredPassword;
                            mEnteredPassword = "";
                            mMessage.setText(R.string.confirm_pin);
                        }else if(TextUtils.equals(mEnteredPassword, mFirstPassword)){
                            savePin();
                        }else{
                            ErrorDialog errorDialog = new ErrorDialog();
                            errorDialog.mMessage = getString(R.string.pin_mismatch);
                            errorDialog.mActivity = new WeakReference<>(PinSetupActivity.this);
                            errorDialog.show(getFragmentManager(),"");
                            if (!TextUtils.isEmpty(mOldPassword))
                                mMessage.setText(R.string.enter_new_pin);
                            else
                                mMessage.setText(R.string.setup);
                            mEnteredPassword = "";
                            mFirstPassword = "";
                        }
                        updatePinIndicator();
                    }
                }else if(keyCode==99){
                    if(pinLen > 0) {
                        mEnteredPassword = mEnteredPassword.substring(0, pinLen - 1);
                        updatePinIndicator();
                    }
                }else{
                    if(pinLen < 6){
                        mEnteredPassword+=keyCode;
                        updatePinIndicator();
                    }
                }
            }
        });
    }

    private void savePin() {
        if (TextUtils.isEmpty(mOldPassword)){
            if(shouldAsk()) {
                if(requestPermission())
                    return;
            } else {
                if(mEnableFingerprint.isChecked()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putBoolean(SettingsFragment.PREFERENCES_FINGER_PRINT, true).commit();
                }
            }
            startEmailSetup();
            finish();
        }else{
            mApplication.mUserData.pin = mFirstPassword;
            Utils.saveData(mApplication.mUserData);
            Toast.makeText(PinSetupActivity.this ,
                    getString(R.string.pin_change_success), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void startEmailSetup(){
        Intent intent = new Intent(PinSetupActivity.this, EmailSetUpActivity.class);
        intent.putExtra("pwd", mFirstPassword);
        startActivity(intent);
    }

    private boolean shouldAsk() {
        boolean requested = false;
        if(mEnableFingerprint.getVisibility() == View.VISIBLE && mEnableFingerprint.isChecked()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)!= PERMISSION_GRANTED) {
                requested = true;
            }
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean(SettingsFragment.PREFERENCES_FINGER_PRINT, false).commit();
        }
        return requested;
    }

    private void updatePinIndicator() {
        int len = mEnteredPassword.length();
        String displayPwd = "";
        for(int i=0;i<len;i++){
            displayPwd+="*";
            if(i != len - 1)
                displayPwd+=" ";
        }
        mPinIndicator.setText(displayPwd);
    }

    private boolean requestPermission(){
        boolean requested = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)!= PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, PERMISSION_FINGER_PRINT);
            requested = true;
        }
        return requested;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_FINGER_PRINT: {
                if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putBoolean(SettingsFragment.PREFERENCES_FINGER_PRINT, true).commit();
                }else{
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putBoolean(SettingsFragment.PREFERENCES_FINGER_PRINT, false).commit();
                }
                startEmailSetup();
                finish();
            }
        }
    }

    private boolean isHardwarePresent(){
        FingerprintManagerCompat fm = FingerprintManagerCompat.from(this);
        return fm.isHardwareDetected();
    }


    public static class ErrorDialog extends DialogFragment {
        WeakReference<PinSetupActivity> mActivity;
        String mMessage;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            PinSetupActivity activity = mActivity == null ? null : mActivity.get();
            if(activity != null) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(mMessage)
                        .setPositiveButton(android.R.string.ok, null);
                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }
}
