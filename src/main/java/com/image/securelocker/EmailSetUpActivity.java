/*
 * Loads the stored user record into the application object when it is not there yet, shows its
 * email for editing and saves it from the button. Whether a PIN came in the intent decides both
 * whether the PIN is overwritten and whether the locked-items list opens next.
 */
package com.image.securelocker;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Asks for the recovery email. Opened from PIN setup with the new PIN as "pwd", it saves the PIN
 * with the email and opens the main screen; opened from Settings, it changes the email only.
 */
public class EmailSetUpActivity extends BaseActivity {

    EditText mEmail;
    String mPassword;
    ILApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_setup);
        init();
    }

    private void init() {
        mApplication = (ILApplication) getApplication();
        if (!Utils.LOW_ON_MEMORY)
            ((ImageView) findViewById(R.id.bg)).setImageDrawable(mApplication.getBG());

        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "HelveticaNeueLTStd-Lt.otf");
        ((TextView) findViewById(R.id.message1)).setTypeface(typeface);

        // This must run before the email field is filled below, because that reads mUserData.
        if (mApplication.mUserData == null) {
            mApplication.loadUserData();
        }
        // Without the extra this is null, so both PIN checks in saveEmail fail and only the email
        // is stored.
        mPassword = getIntent().getStringExtra("pwd");

        mEmail = findViewById(R.id.email);
        mEmail.setText(mApplication.mUserData.email);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEmail();
            }
        });
    }

    private void saveEmail() {
        // The text is trimmed first, so an entry of only spaces counts as empty and is refused.
        String email = mEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            showError(getString(R.string.email_empty), null);
            return;
        }
        mApplication.mUserData.email = email;
        if (!TextUtils.isEmpty(mPassword)) {
            mApplication.mUserData.pin = mPassword;
        }
        // The whole record is written, so a change made from Settings keeps the PIN already
        // stored.
        Utils.saveData(mApplication.mUserData);
        if (!TextUtils.isEmpty(mPassword)) {
            startActivity(new Intent(this, LockedItemsListActivity.class));
        }
        // This runs in both cases, so this screen leaves the back stack whether or not the list
        // was opened.
        finish();
    }
}
