/*
 * Drives the app with Host's helpers and prints what each screen shows. collect walks the visible
 * view tree for texts, print labels them by screen or dialog, and fromLauncher gets past the
 * splash screen to whichever screen it opens. The test moves between screens by taking the intent
 * the last screen started and starting it.
 */
package com.image.securelocker;

import static com.image.securelocker.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as the launcher does (the MAIN/LAUNCHER entry of the manifest)
 * on a fresh install, with two photos and a video in the gallery stand-in, grants storage as the
 * user would and prints the screen it reaches. With -Dwalk=true it goes on as a user: sets up a
 * PIN and an email, locks two gallery items, opens one in the viewer, opens Settings, then starts
 * again from the launcher and asks for the PIN by email (Forgot PIN), printing each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== screen: " + activity.getClass().getSimpleName() + " " + texts);
    }

    private static void print(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        System.out.println("== dialog: " + texts);
    }

    /**
     * A hidden or gone view drops its whole subtree. A Toolbar with a subtitle gives one entry
     * such as "title | subtitle", and its children are not visited. Without a subtitle the Toolbar
     * is walked as an ordinary ViewGroup, so its title TextView still shows up. Edit fields are
     * TextViews, so typed text is collected too.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar && ((Toolbar) view).getSubtitle() != null) {
            texts.add(((Toolbar) view).getTitle() + " | " + ((Toolbar) view).getSubtitle());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static <T extends Activity> T fromLauncher() {
        Activity splash = launch();
        print(splash);
        // Any permission request is taken as the storage prompt. The grant is recorded first, then
        // the result is handed back with request code 1, no permission names and one granted
        // result.
        if (shadowOf(splash).getLastRequestedPermission() != null) {
            System.out.println("== the user grants storage access");
            grantStorage();
            splash.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // The splash screen finishes once it moves on, and waitFor fails the run after ten
        // seconds.
        waitFor("the splash screen to move on", splash::isFinishing);
        // T is whatever the caller assigns: PinSetupActivity before any user is saved, LockScreen
        // afterwards.
        T screen = next(splash);
        print(screen);
        return screen;
    }

    @Test
    public void run() throws Exception {
        setUpDevice();
        // The offsets are milliseconds before now, so birthday.mp4 is the newest file and
        // beach.jpg the oldest.
        addMedia("DCIM/Camera", "beach.jpg", System.currentTimeMillis() - 3000000);
        addMedia("DCIM/Camera", "party.jpg", System.currentTimeMillis() - 2000000);
        addMedia("DCIM/Camera", "birthday.mp4", System.currentTimeMillis() - 1000000);
        PinSetupActivity setup = fromLauncher();
        // Boolean.getBoolean reads the system property, which is true only for the text "true".
        if (!Boolean.getBoolean("walk")) {
            return;
        }
        // The setup screen takes the PIN twice, with a print in between, before the email screen
        // is taken from it.
        enterPin(setup, "1234");
        print(setup);
        enterPin(setup, "1234");
        EmailSetUpActivity email = next(setup);
        print(email);
        ((EditText) email.findViewById(R.id.email)).setText("me@mail.example");
        email.findViewById(R.id.save).performClick();
        LockedItemsListActivity main = next(email);
        print(main);

        main.findViewById(R.id.fab).performClick();
        AlbumListActivity albums = nextForResult(main);
        GridView albumGrid = albums.findViewById(R.id.icons_grid);
        waitFor("the albums", () -> albumGrid.getAdapter() != null);
        idle();
        print(albums);
        // Tile 0 is the only album here, since all three files sit in DCIM/Camera.
        albumGrid.performItemClick(null, 0, 0);
        ImagePickerActivity picker = nextForResult(albums);
        GridView pickerGrid = picker.findViewById(R.id.icons_grid);
        // The picker lists newest first, so these taps pick birthday.mp4 and party.jpg.
        pickerGrid.performItemClick(null, 0, 0);
        pickerGrid.performItemClick(null, 1, 0);
        print(picker);
        picker.findViewById(R.id.fab).performClick();
        idle();
        print(dialog());
        confirm();
        returnResult(picker, albums);
        returnResult(albums, main);
        // Locking runs in the background, and the grid reaches two tiles once both items are in
        // the store.
        waitFor("the lock", () -> ((GridView) main.findViewById(R.id.icons_grid)).getAdapter().getCount() == 2);
        for (LockedItem item : main.mApplication.mLockedItems) {
            System.out.println("== locked: " + item.path);
        }
        ((GridView) main.findViewById(R.id.icons_grid)).performItemClick(null, 0, 0);
        print((Activity) next(main));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = next(main);
        print(settings);

        System.out.println("== the user starts the app again and has forgotten the PIN");
        LockScreen lock = fromLauncher();
        lock.findViewById(R.id.forgot_pwd).performClick();
        idle();
        print(dialog());
        confirm();
        String sent = lock.getString(R.string.send_pin_success, "me@mail.example");
        String failed = lock.getString(R.string.send_pin_failed);
        // Either message ends the wait, so the run finishes on whichever answer the mailer gives.
        waitFor("the PIN mailer", () -> dialog() != null && dialog().isShowing()
                && (sent.equals(dialogMessage()) || failed.equals(dialogMessage())));
        print(dialog());
    }
}
