/*
 * Common base for the app's activities. It opens the preferences file before the subclass's
 * onCreate runs. It keeps a paused flag through the lifecycle so error dialogs are only committed
 * while fragment transactions are allowed, and it offers one reusable progress dialog. It also
 * keeps per-type ad bookkeeping in those preferences: the last click time and a count of shows per
 * day, which canLoadBanner combines. An in-house banner view can be placed in a container instead
 * of an ad.
 */
package com.image.securelocker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BaseActivity extends AppCompatActivity {

  public static final String ADMOB = "admob";
  public static String TAG = "EXP";
  /**
   * Subclasses that declare their own mProgressDialog, as AlbumListActivity does, hide this field,
   * so showProgress and hideProgress act on this one, not theirs.
   */
  ProgressDialog mProgressDialog;
  public String DOWNLOAD_TAG = "EXP";

  // when false, the home button does not close the activity
  boolean mCancelable = true;
  /**
   * Set before super.onCreate, so the ad helpers below can be used from a subclass's onCreate;
   * calling them before onCreate would fail on a null mSP.
   */
  SharedPreferences mSP;

  @Override
  public void onLowMemory() {
    ((ILApplication) getApplication()).setLowMemory();
    super.onLowMemory();
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      if (mCancelable) finish();
      // Home is consumed even when mCancelable is false, so it never reaches the superclass
      // handling.
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    mSP = getSharedPreferences(Utils.PREFS_FILE, Context.MODE_PRIVATE);
    super.onCreate(savedInstanceState);
  }

  public void showError(String message, DialogInterface.OnClickListener clickListener) {
    final ErrorDialog errorDialog = new ErrorDialog();
    errorDialog.mMessage = message;
    // A weak reference keeps the dialog fragment from holding the activity alive after it is
    // destroyed.
    errorDialog.mActivity = new WeakReference<>(this);
    errorDialog.mClickListener = clickListener;
    // The dialog is dropped, not deferred, while mPaused is set. Committing a fragment after
    // state is saved throws IllegalStateException.
    if (!mPaused) errorDialog.show(getFragmentManager(), "");
  }

  /**
   * An empty posText becomes the platform's OK label, and an empty title or negText leaves that
   * part out of the dialog.
   */
  public void showError(String title,
      String message,
      String posText,
      DialogInterface.OnClickListener clickListener,
      String negText,
      DialogInterface.OnClickListener negClickListener) {
    final ErrorDialog errorDialog = new ErrorDialog();
    errorDialog.mMessage = message;
    errorDialog.mTitle = title;
    errorDialog.mActivity = new WeakReference<>(this);
    errorDialog.mClickListener = clickListener;
    errorDialog.mPosText = posText;
    errorDialog.mNegText = negText;
    errorDialog.mNegClickListener = negClickListener;
    if (!mPaused) errorDialog.show(getFragmentManager(), "");
  }

  /**
   * True from onPause or onSaveInstanceState until the next onResume.
   */
  boolean mPaused = false;

  @Override
  protected void onPause() {
    mPaused = true;
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    // Cleared again only in onResume.
    mPaused = true;
    super.onSaveInstanceState(outState, outPersistentState);
  }

  @Override
  protected void onResume() {
    mPaused = false;
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  public void showProgress(String message) {
    showProgress(message, false);
  }

  /**
   * One dialog is reused across calls; each call sets cancelable and message again and shows it.
   * With cancelable false, the back key does not dismiss it.
   */
  public void showProgress(String message, boolean cancelable) {
    if (mProgressDialog == null) {
      mProgressDialog = new ProgressDialog(this);
    }
    mProgressDialog.setCancelable(cancelable);
    mProgressDialog.setMessage(message);
    mProgressDialog.show();
  }

  public void hideProgress() {
    if (mProgressDialog != null) mProgressDialog.dismiss();
  }

  /**
   * True when more than 20 minutes (1,200,000 ms) have passed since the last recorded click and
   * fewer than 10 shows are counted today. Example: a click at 10:00 gives false at 10:15, and
   * true at 10:21 if the count is 3; a count of 10 gives false at any time. With no click stored,
   * lastClicked is 0 and the time test passes.
   */
  public boolean canLoadBanner(String type) {
    long lastClicked = getAdClickTime(type);

    // getAdShowCount may also reset the stored day and count, so this check has a side effect on a
    // new day.
    int adCount = getAdShowCount(type);

    long now = System.currentTimeMillis();
    Calendar c = Calendar.getInstance();
    // The formatting only feeds the log lines; catching everything keeps a logging failure from
    // stopping the check.
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:s dd:MM:`Y");
      Utils.log("current time... " + sdf.format(c.getTime()));
      c.setTimeInMillis(lastClicked);
      Utils.log(type + " ad clicked on... " + sdf.format(c.getTime()));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return (now - lastClicked) > (20 * 60 * 1000) && adCount < 10;
  }

  public void loadInhouseAd(ViewGroup container) {
    // Old views are removed first so repeated calls don't stack banners.
    container.removeAllViews();
    container.setVisibility(View.VISIBLE);
    container.addView(getInhouseAd());
  }

  public View getInhouseAd() {
    View view = getLayoutInflater().inflate(R.layout.dummy_banner_ad, null);

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launchTTT();
      }
    });

    return view;
  }

  private void launchTTT() {
    Intent viewIntent = new Intent("android.intent.action.VIEW",
        Uri.parse("https://play.google.com/store/apps/details?id=tictactoe.free.multiplayer"));
    try {
      startActivity(viewIntent);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  public void markAdClickTime(String type) {
    // Keys are built as type plus a suffix, e.g. "admob_lastClick" for ADMOB; commit writes
    // synchronously.
    mSP.edit().putLong(type + "_lastClick", System.currentTimeMillis()).commit();
  }

  public long getAdClickTime(String type) {
    return mSP.getLong(type + "_lastClick", 0);
  }

  // day is also stored along with key so that the count resets when the day of year changes
  public int incrementAdCount(String type) {
    // The default of -1 can never equal a day of year (1 to 366), so the first call always takes
    // the reset branch. Example: stored day 120 with count 4 gives 5 on day 120; a call on day 121
    // stores day 121 and a count of 1, and returns 1.
    int day = mSP.getInt(type + "_day", -1);
    int newDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    int total = 1;
    if (newDay != day) {
      mSP.edit().putInt(type + "_day", newDay).commit();
      mSP.edit().putInt(type + "_adcount", total).commit();
    } else {
      total = mSP.getInt(type + "_adcount", 0) + 1;
      mSP.edit().putInt(type + "_adcount", total).commit();
    }
    return total;
  }

  public int getAdShowCount(String type) {
    int day = mSP.getInt(type + "_day", -1);
    int newDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    int total = 0;
    // Reading on a new day also writes day and count (0), so this read alone starts the new day's
    // tally.
    if (newDay != day) {
      mSP.edit().putInt(type + "_day", newDay).commit();
      mSP.edit().putInt(type + "_adcount", total).commit();
    } else {
      total = mSP.getInt(type + "_adcount", 0);
    }
    return total;
  }

  public static class ErrorDialog extends DialogFragment {

    String mMessage;
    String mTitle;
    String mPosText;
    String mNegText;
    WeakReference<BaseActivity> mActivity;
    DialogInterface.OnClickListener mClickListener = null;
    DialogInterface.OnClickListener mNegClickListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Only a weak reference is kept. If the activity is gone, or the framework made this
      // fragment again without it (a turned device), the framework's default dialog is returned.
      BaseActivity activity = mActivity == null ? null : mActivity.get();
      if (activity != null) {
        // An empty posText falls back here, so the dialog always has a positive button.
        if (TextUtils.isEmpty(mPosText)) mPosText = getString(android.R.string.ok);
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);

        builder.setMessage(mMessage).setPositiveButton(mPosText, mClickListener);

        if (!TextUtils.isEmpty(mTitle)) builder.setTitle(mTitle);

        if (!TextUtils.isEmpty(mNegText)) {
          builder.setNegativeButton(mNegText, mNegClickListener);
        }

        return builder.create();
      }
      // Without the activity, the fields set by showError are unusable and the framework's plain
      // dialog is returned.
      return super.onCreateDialog(savedInstanceState);
    }
  }
}
