/*
 * Shows a splash screen, makes sure storage read and write permissions are granted, loads the
 * saved user data and, one second later, hands over to PIN setup or a lock screen before
 * finishing. When the permissions are already held, loading runs on a worker thread. Otherwise
 * start-up waits for the permission result, and a refusal ends in a dialog that closes the screen.
 * The Timer is shared between startTimer and onDestroy, both synchronized on the activity, so no
 * new hand-off is scheduled once the activity is destroyed.
 */
package com.image.securelocker;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends AppCompatActivity {
    Timer mTimer;
    ILApplication myApplication;
    private static final int PERMISSION_WRITE_STORAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes ahead of
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        init();
    }

    @Override
    protected synchronized void onDestroy() {
        super.onDestroy();
        // Cancelling drops a pending hand-off. Nulling the field makes a later startTimer skip
        // scheduling, since schedule on a cancelled Timer throws IllegalStateException.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void init() {
        Typeface fontLight = Typeface.createFromAsset(getResources().getAssets(), "HelveticaNeueLTStd-Lt.otf");
        TextView t = findViewById(R.id.title_text);
        t.setTypeface(fontLight);
        t = findViewById(R.id.slogan);
        t.setTypeface(fontLight);
        mTimer = new Timer();

        Utils.log("IL", getApplication().getClass().getName());
        if (getApplication() instanceof ILApplication) {
            Utils.log("IL", "yes");
        } else {
            Utils.log("IL", "no");
        }
        myApplication = (ILApplication) getApplication();
        // Skipped once onLowMemory has set the global flag, which leaves the background image
        // unloaded.
        if (!Utils.LOW_ON_MEMORY) {
            ImageView bg = findViewById(R.id.bg);
            bg.setImageDrawable(myApplication.getBG());
        }

        // requestPermission returns false only when both permissions are already granted; the user
        // data is then loaded off the main thread before the timer starts. Otherwise
        // onRequestPermissionsResult continues the start-up.
        if (!requestPermission()) {
            new Thread(new Runnable() {
                public void run() {
                    myApplication.loadUserData();
                    startTimer();
                }
            }).start();
        }
    }

    // synchronized with onDestroy, which cancels the timer from the UI thread
    private synchronized void startTimer() {
        // The field is null after onDestroy, so a late call from the loading thread schedules
        // nothing.
        if (mTimer != null)
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the Timer's own thread, so the hand-off is posted to the
                    // UI thread before any activity is started.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moveAhead();
                        }
                    });

                }
            }, 1000);
    }

    private void moveAhead() {
        // No user data, or an empty PIN, means no PIN has been set up yet.
        if (myApplication.mUserData == null || TextUtils.isEmpty(myApplication.mUserData.pin)) {
            Intent i = new Intent(this, PinSetupActivity.class);
            startActivity(i);
        } else {
            // API 23 and up opens FPLockScreenOri and older versions open LockScreen. Both receive
            // the stored PIN under the "pwd" extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent i = new Intent(this, FPLockScreenOri.class);
                i.putExtra("pwd", myApplication.mUserData.pin);
                startActivity(i);
            } else {
                Intent i = new Intent(this, LockScreen.class);
                i.putExtra("pwd", myApplication.mUserData.pin);
                startActivity(i);
            }

        }
        // Finishing removes the splash from the back stack, so pressing Back on the next screen
        // does not return here.
        finish();
    }

    private boolean requestPermission() {
        boolean flag = false;
        String p1 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String p2 = Manifest.permission.READ_EXTERNAL_STORAGE;
        int hasPermW = ContextCompat.checkSelfPermission(this, p1);
        // Both permissions are requested together whenever either is missing. The result array
        // follows this order, with write access first.
        if (hasPermW != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, p2) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{p1, p2}, PERMISSION_WRITE_STORAGE);
            flag = true;
        }
        return flag;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_STORAGE:
                // Only the first result, for write access, is checked. Loading here runs on the
                // main thread, the thread this callback arrives on.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myApplication.loadUserData();
                    startTimer();
                } else {
                    // A refusal shows app_quit_msg, and the dialog's OK button finishes the
                    // splash.
                    showError(getString(R.string.app_quit_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Fields are set directly on the fragment rather than through arguments. The activity is held
     * through a weak reference, so the dialog does not keep a destroyed activity alive.
     */
    public void showError(String message, DialogInterface.OnClickListener click) {
        ErrorDialog d = new ErrorDialog();
        d.mMessage = message;
        d.mActivity = new WeakReference<SplashScreen>(this);
        d.mClickListener = click;
        d.show(getFragmentManager(), "");
    }

    public static class ErrorDialog extends DialogFragment {
        String mMessage, mPosText, mNegText;
        WeakReference<SplashScreen> mActivity;
        DialogInterface.OnClickListener mClickListener = null, mNegClickListener = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A fragment rebuilt by the framework, as on rotation, has these fields empty.
            // mActivity is then null and the plain base dialog is returned.
            SplashScreen target = mActivity == null ? null : mActivity.get();
            if (target != null) {
                if (TextUtils.isEmpty(mPosText)) {
                    mPosText = getString(android.R.string.ok);
                }

                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(target);


                builder.setMessage(mMessage)
                        .setPositiveButton(mPosText, mClickListener);
                // The negative button appears only when mNegText is set, and showError never sets
                // it.
                if (!TextUtils.isEmpty(mNegText))
                    builder.setNegativeButton(mNegText, mNegClickListener);


                return builder.create();
            } else {
                return super.onCreateDialog(savedInstanceState);
            }

        }
    }


    @Override
    public void onLowMemory() {
        // init checks this static flag to skip loading the background image.
        Utils.LOW_ON_MEMORY = true;
        super.onLowMemory();
    }
}
