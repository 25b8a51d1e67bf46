package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Taking an order on sconsum2 (jobs A.6 rows 1-12, 19-21) and the variable recipe (A.7). */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @Rule
    public Stand stand = new Stand();

    private Intent orderIntent;

    @Before
    public void seed() throws Exception {
        MobileWaiterSL.arPozCom.clear();
        Biblio.temporaryList.clear();
        stand.sql("INSERT INTO gene_genunit (ULTIM_NRI, id_sesiune, act_time, tva_redus) VALUES ('0000000100', '', '1900-01-01', 0)");
    }

    /** Taps table `table` on the plan (after handing the last order screen's result back to it) and opens sconsum2. */
    private sconsum2 openTable(PlanMasa plan, String table) {
        if (orderIntent != null) shadowOf(plan).receiveResult(orderIntent, Activity.RESULT_CANCELED, new Intent());
        while (shadowOf(plan).getNextStartedActivity() != null) { } // the plan's permission request
        ViewGroup tables = plan.findViewById(R.id.listviewlayout);
        for (int i = 0; i < tables.getChildCount(); i++) {
            View v = tables.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().trim().equals(table)) v.performClick();
        }
        Ui.waitFor("sconsum2 started", () -> shadowOf(plan).peekNextStartedActivity() != null);
        orderIntent = shadowOf(plan).peekNextStartedActivity();
        return Ui.next(plan, sconsum2.class);
    }

    private static void tapCell(Activity a, int pos) {
        GridView g = a.findViewById(R.id.grdNome);
        g.performItemClick(g.getAdapter().getView(pos, null, g), pos, pos);
        Ui.idle();
    }

    private static List<String> cells(Activity a) {
        GridView g = a.findViewById(R.id.grdNome);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) out.add(texts(g.getAdapter().getView(i, null, g)));
        return out;
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t);
            }
        }
        return sb.toString();
    }

    /** Order lines as shown (newest first). */
    private static List<String> lines(Activity a) {
        ListView l = a.findViewById(R.id.lstConsum);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getCount(); i++) out.add(l.getItemAtPosition(i).toString());
        return out;
    }

    private static void tapLine(Activity a, int pos) {
        ListView l = a.findViewById(R.id.lstConsum);
        l.performItemClick(null, pos, pos);
        Ui.idle();
    }

    private List<Map<String, Object>> esalon() throws Exception {
        return stand.rows("SELECT cod, cod_gest, cantitate, suma, nr_intpoz, stare_prod, CAST(obspoz AS varchar(200)) AS obspoz, k_tva_poz"
                + " FROM gest_esalon ORDER BY poz");
    }

    private static String str(Object o) {
        return String.valueOf(o).trim();
    }

    @Test
    public void sectionsGroupsAndProductsAddLinesAndTheTitleShowsTheTotal() {
        sconsum2 order = openTable(stand.login("OSPATAR", "1234"), "1");
        assertEquals("Bar", Ui.text(order, R.id.cmd1));
        assertEquals("Bucatarie", Ui.text(order, R.id.cmd2));
        assertEquals(View.GONE, order.findViewById(R.id.cmd3).getVisibility());
        assertEquals(List.of("BAUTURI"), cells(order));
        Ui.click(order, R.id.cmd2);
        assertEquals(List.of("MANCARE"), cells(order));
        tapCell(order, 0);
        assertEquals(List.of("CIORBA DE LEGUME 18.00 lei", "SNITEL DE PUI 32.50 lei", "PAPANASI 22.00 lei"), cells(order));
        Ui.type(order, R.id.txtCantitate, "2");
        tapCell(order, 1);
        tapCell(order, 0);
        tapCell(order, 0);
        assertEquals(List.of("CIORBA DE LEGUME\n2 X 18.00 lei\n -- NEBONAT -- ", "SNITEL DE PUI\n2 X 32.50 lei\n -- NEBONAT -- "),
                lines(order));
        assertTrue(order.getTitle().toString(), order.getTitle().toString().startsWith("Total: 101.00 lei (masa: 1"));
    }
}
