/*
 * Steps the main looper one task at a time, turns the top activity and any showing dialog into
 * text after each step, and prints only changes. Each intent the current screen starts is launched
 * in turn and replaces it, and a finishing screen is destroyed. An intent with no component is
 * held as the installer and is answered with a cancel once the looper is idle.
 */
package com.pax.pkclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the host's part under Robolectric, as Android would. It launches MainActivity as the
 * launcher would and each activity that the app starts next, runs the main looper, and prints what each
 * screen shows. A line of standard input presses the button of the dialog on screen that bears its text.
 * It ends once the portal shows its page, or after a minute with nothing new.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Runs the single test through JUnit so that the Robolectric runner sets up Android; the
        // exit status is 0 on success and 1 otherwise.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ActivityController<? extends Activity> screen = launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        String shown = "";
        Intent installing = null;
        Dialog answered = null;
        // quiet counts rounds since the last change; 600 idle rounds with 100 ms of real sleep
        // each make about a minute.
        for (int quiet = 0; quiet < 600; quiet++) {
            if (looper.isIdle()) {
                // SystemClock.sleep advances Robolectric's clock so that delayed posts such as the
                // ad timer come due; Thread.sleep gives the network and download threads real
                // time.
                SystemClock.sleep(100);
                Thread.sleep(100);
            } else {
                // One task per round, so each intermediate state of the screen can be seen and
                // printed.
                looper.runOneTask();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean asking = dialog != null && dialog.isShowing();
            // A text snapshot: the activity name, its visible texts, pages and bars, then the
            // dialog's, if one shows.
            String now = screen.get().getClass().getSimpleName() + ":" + describe(screen.get().getWindow().getDecorView())
                    + (asking ? "\n  dialog:" + describe(dialog.getWindow().getDecorView()) : "");
            if (!now.equals(shown)) {
                System.out.println(shown = now);
                quiet = 0;
                // Ends on the first printed HomeActivity state, which already holds the page
                // loaded in its onCreate.
                if (screen.get() instanceof HomeActivity) {
                    return;
                }
            }
            // input.ready() keeps the loop from blocking; answered stops one dialog from taking a
            // second line.
            if (asking && dialog != answered && input.ready()) {
                String button = input.readLine();
                boolean pressed = press(dialog.getWindow().getDecorView(), button);
                System.out.println(pressed ? "  pressed: " + button : "  no button: " + button);
                // A missed press leaves the dialog open for another line.
                answered = pressed ? dialog : null;
            }
            // Answered only once the looper is idle, after the app's pending tasks have run, as if
            // the user had closed the installer.
            if (installing != null && looper.isIdle()) {
                System.out.println("the installer closed; nothing is installed here");
                shadowOf(screen.get()).receiveResult(installing, Activity.RESULT_CANCELED, null);
                installing = null;
            }
            ShadowActivity.IntentForResult started = shadowOf(screen.get()).getNextStartedActivityForResult();
            if (started == null) {
                continue;
            }
            Intent intent = started.intent;
            System.out.println("started: " + (intent.getComponent() != null ? intent.getComponent().getShortClassName()
                    : intent.getAction() + " " + intent.getData() + " " + intent.getType()) + " " + intent.getExtras());
            // No component means an implicit intent, here the view of the package for installing;
            // it is held instead of launched.
            if (intent.getComponent() == null) {
                installing = intent;
                continue;
            }
            // The old screen is paused and stopped like a covered activity; it is destroyed only
            // if it is finishing, and then a dialog still showing is dismissed.
            screen.pause().stop();
            if (screen.get().isFinishing()) {
                screen.destroy();
                if (asking) {
                    dialog.dismiss();
                }
            }
            // The next screen is built from the intent's class name with that intent, so its
            // extras arrive, and it becomes the one described.
            screen = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        }
    }

    /** Starts the activity as Android would, leaving what it posts to the main looper for the run to show. */
    private static ActivityController<? extends Activity> launch(Class<? extends Activity> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).create().start().postCreate(null).resume();
    }

    private static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof TextView) {
            // Empty text adds nothing, so blank labels do not change the snapshot.
            return ((TextView) view).length() == 0 ? "" : " [" + ((TextView) view).getText() + "]";
        } else if (view instanceof WebView) {
            return " page " + shadowOf((WebView) view).getLastLoadedUrl();
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            // A determinate bar at 3 of 8 prints " (3 of 8)".
            return bar.isIndeterminate() ? " (spinner)" : " (" + bar.getProgress() + " of " + bar.getMax() + ")";
        }
        StringBuilder text = new StringBuilder();
        // Children are visited in order, and an invisible view drops its whole subtree through the
        // first check.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(describe(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static boolean press(View view, String text) {
        // Clicks the first visible TextView, buttons included, whose text equals the line; the
        // search stops at the first click that reports it was handled.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        boolean pressed = false;
        for (int i = 0; !pressed && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            pressed = press(((ViewGroup) view).getChildAt(i), text);
        }
        return pressed;
    }
}
