package com.image.securelocker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LockScreen extends AppCompatActivity{

    KeyPad mKeyPad;

    TextView mPinIndicator;
    ImageView mFPIndicator;

    String mPassword;
    String mEnteredPassword = "";

    ILApplication mApplication;
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        initLockScreen();
    }

    public void initLockScreen() {
        mApplication = (ILApplication) getApplication();
        if(!Utils.LOW_ON_MEMORY)
            ((ImageView)findViewById(R.id.bg)).setImageDrawable(mApplication.getBG());

        Typeface typeface = Typeface.createFromAsset(
                getResources().getAssets(),"HelveticaNeueLTStd-Lt.otf" );

        ((TextView)findViewById(R.id.app_name)).setTypeface(typeface);
        ((TextView)findViewById(R.id.message1)).setTypeface(typeface);

        mPassword = getIntent().getStringExtra("pwd");

        TextView forgotPwd = findViewById(R.id.forgot_pwd);
        forgotPwd.setText(Html.fromHtml("<u>"+getString(R.string.forgot_password)+"</u>"));
        forgotPwd.setTypeface(typeface);
        forgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = String.format(getString(R.string.alert_send_pin), mApplication.mUserData.email);
                ConfirmSendPIN dialog = new ConfirmSendPIN();
                dialog.mMessage = message;
                dialog.mActivity = new WeakReference<>(LockScreen.this);
                dialog.show(getFragmentManager(),"");
            }
        });

        mPinIndicator = findViewById(R.id.pin_indicator);
        mKeyPad = findViewById(R.id.keypad);
        mKeyPad.setKeyPadListener(new KeyPad.KeypadListener() {
            @Override
            public void onKeyDown(int keyCode) {
                int pinLen = mEnteredPassword.length();
                // 100 = OK key, 99 = delete key, anything else is a digit
                if(keyCode==100) {
                    if (pinLen >= 4) {
                        if (TextUtils.equals(mEnteredPassword, mPassword)) {
                            unlock();
                        } else {
                            // Reset Entry
                            mEnteredPassword = "";
                            ErrorDialog errorDialog = new ErrorDialog();
                            errorDialog.mMessage = getString(R.string.pin_mismatch);
                            errorDialog.mActivity = new WeakReference<>(LockScreen.this);
                            errorDialog.show(getFragmentManager(), "");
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
        updatePinIndicator();
    }

    public void unlock() {
        Intent intent = new Intent(this, LockedItemsListActivity.class);
        intent.putExtra("pwd", mPassword);
        startActivity(intent);
        finish();
    }

    private void sendPin(){
        String emailId = encodeParam(mApplication.mUserData.email);
        String pin = encodeParam(mApplication.mUserData.pin);
        String url = String.format("http://mailer.example/webserver/pl_pinmailer.php?command=forgotPassword&email=%s&key=%s", emailId, pin);

        new PINSendingTask().execute(url);
    }

    // URL-encodes a query parameter value; null becomes "null" as String.format would
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    private void updatePinIndicator() {
        int len = mEnteredPassword.length();
        int pwdLen = mPassword.length();
        String displayPwd = "";
        for(int i=0;i<pwdLen;i++){
            if(i<len)
                displayPwd+="\u25CF";
            else
                displayPwd+="\u25CB";
        }
        mPinIndicator.setText(displayPwd);
    }

    @Override
    public void onLowMemory() {
        Utils.LOW_ON_MEMORY = true;
        super.onLowMemory();
    }

    public static class ConfirmSendPIN extends DialogFragment {
        WeakReference<LockScreen> mActivity;
        String mMessage;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LockScreen activity = mActivity == null ? null : mActivity.get();
            if(activity != null) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(mMessage)
                        .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mActivity.get().sendPin();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    public static class ErrorDialog extends DialogFragment {
        WeakReference<LockScreen> mActivity;
        String mMessage;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LockScreen activity = mActivity == null ? null : mActivity.get();
            if(activity != null) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(mMessage)
                        .setPositiveButton(android.R.string.ok, null);
                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    class PINSendingTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(LockScreen.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.please_wait));
            mProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlStr = params[0];
            String ret = "";

            Utils.log("ABCD", "Sending PIN mail request");

            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line="";

                    while((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    ret = sb.toString();
                }
                conn.disconnect();
            }catch (Exception e){
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen may be gone (closed or turned) when the mailer answers; a screen the user
            // left shows the answer when it comes back.
            if (isDestroyed())
                return;
            mProgressDialog.dismiss();
            ErrorDialog dialog = new ErrorDialog();
            dialog.mActivity = new WeakReference<>(LockScreen.this);
            if("SUCCESS".equals(result)){
                dialog.mMessage = String.format(getString(R.string.send_pin_success),
                        mApplication.mUserData.email);
            }else{
                dialog.mMessage = getString(R.string.send_pin_failed);
            }
            getFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
            super.onPostExecute(result);
        }
    }

}
