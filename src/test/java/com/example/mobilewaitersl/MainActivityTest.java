/*
 * Starts MainActivity once and presses its buttons in turn on the same instance: Configurari opens
 * sconfig, the user button opens SelUser and the exit button finishes the activity.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsLeadWhereTheCodeSays() {
        MainActivity main = Ui.start(MainActivity.class);
        assertEquals("Configurari", Ui.text(main, R.id.cmdConfigurari));

        Ui.click(main, R.id.cmdConfigurari);
        Ui.next(main, sconfig.class);

        Ui.click(main, R.id.cmdSelUser);
        Ui.next(main, SelUser.class);

        Ui.click(main, R.id.cmdIesire);
        assertTrue(main.isFinishing());
    }
}
