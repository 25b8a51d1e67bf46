/*
 * Checks the login through the Stand rule with no extra configuration lines: OSPATAR with password
 * 1234 opens PlanMasa, whose first plan button reads SALA and whose table layout holds four
 * buttons, the first labelled 1.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public Stand stand = new Stand();

    @Test
    public void userAndPasswordOpenThePlanWithItsTables() {
        PlanMasa plan = stand.login("OSPATAR", "1234");
        assertEquals("SALA", Ui.text(plan, R.id.cmd1).trim());
        ViewGroup tables = plan.findViewById(R.id.listviewlayout);
        assertEquals(4, tables.getChildCount());
        assertEquals("1", ((Button) tables.getChildAt(0)).getText().toString().trim());
    }
}
