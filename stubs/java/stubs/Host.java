/*
 * Stand-in for the Android host: Robolectric plays the device. It starts MainActivity, the
 * class the host calls, and prints what the screen shows (title and button texts).
 */
package stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.mobilewaitersl.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

public class Host {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println(main.getTitle());
            print(main.getWindow().getDecorView());
        }

        private static void print(View v) {
            if (v instanceof Button && v.getVisibility() == View.VISIBLE)
                System.out.println("[" + ((Button) v).getText() + "]");
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
