/*
 * Test helpers that act on Robolectric activities as a user would, and wait for work the app posts
 * back to the main looper. Every waiting helper is built on idle, which runs all tasks queued on
 * the paused main looper. waitFor repeats idle until a condition holds or 20 seconds pass, and
 * next uses it to wait for the intent an activity fires before building that activity. click and
 * dialogButton call idle after acting, so work posted by the handler has run before a test
 * asserts.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Test helpers: a user's clicks and typing, and waiting for the app's worker threads. */
class Ui {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app works on threads that post back). */
    static void waitFor(String what, BooleanSupplier done) {
        // Each round runs the looper, then checks the condition, then fails if the deadline has
        // passed. The 20 ms sleep lets the app's worker threads make progress between rounds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The interrupt is rethrown unchecked because waitFor declares no checked exceptions.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static <T extends Activity> T start(Class<T> cls) {
        // setup moves the activity through create, start and resume, so its views are ready for
        // findViewById.
        return Robolectric.buildActivity(cls).setup().get();
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until `from` asks for an activity of that class, and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> {
            // peek leaves the intent queued, so the check can be repeated. The match compares the
            // fully qualified class name.
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
        });
        // getNextStartedActivity removes the intent, so a later call sees the activity's next
        // started intent.
        ActivityController<T> c = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity());
        return c.setup().get();
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // performClick is false when no click listener ran, so a view with no handler fails here
        // instead of passing silently.
        assertTrue("not clickable: " + id, v.performClick());
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        // This can be a dialog that was already dismissed. UpdateTest checks isShowing for that
        // reason.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void dialogButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }
}
