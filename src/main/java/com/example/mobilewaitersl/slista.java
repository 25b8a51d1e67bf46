/*
 * Lists the current order's lines for one table, shows their total in the title, and lets a line
 * with an empty status be deleted after confirmation. onCreate loads the shared line list from
 * MobileWaiterSL, builds the display strings in afis_lista and computes the title total in
 * calculTotal. A list click stores the position in pozSelectat. veri_sterg_poz checks that
 * position, then sterg_poz removes the line and rebuilds the list and title. Cancel finishes with
 * RESULT_CANCELED.
 */
package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class slista extends Activity {

    /**
     * Static, so it is shared across instances; onCreate replaces it with the list from
     * MobileWaiterSL.getArPozCom, and deletions act on that list.
     */
    public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();
    private ListView lstProduse;
    private ArrayAdapter<String> listAdapter;
    private ArrayList<String> myNomeList = new ArrayList<String>();
    private Button cmdSterg, cmdRenunt;

    private String nrMasa;

    /**
     * After a deletion this holds -1, meaning no line is selected, and veri_sterg_poz refuses to
     * delete in that state.
     */
    private int pozSelectat;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slista);

        // Above API 9, the main-thread policy is relaxed to permit all operations, including disk
        // and network access on the UI thread.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The table number comes from the launching Intent; the title's nrMasa.trim() requires
        // this extra to be present.
        this.nrMasa = getIntent().getStringExtra("com.example.myfirstapp.pr_nrPlan");

        lstProduse = (ListView) findViewById(R.id.lstProduse);
        arPozCom = MobileWaiterSL.getArPozCom();
        setTitle("Total: " + calculTotal().toString() + " lei (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");

        afis_lista();

        // This runs only on a click after onCreate returns, by which time cmdSterg below has been
        // assigned. Delete is offered only for lines whose status is empty.
        lstProduse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pozSelectat = position;

                if (arPozCom.get(position).getStare_prod().isEmpty()) {
                    cmdSterg.setVisibility(View.VISIBLE);
                } else {
                    cmdSterg.setVisibility(View.INVISIBLE);
                }

            }
        });

        cmdSterg = findViewById(R.id.cmdSterg);
        cmdSterg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                veri_sterg_poz();
            }
        });

        cmdRenunt = findViewById(R.id.cmdRenunt);
        cmdRenunt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // The caller receives RESULT_CANCELED with an empty Intent, so no data is
                // returned.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });
    } // onCreate

    /**
     * afis_lista builds a new adapter on each call, so this returns the one for the latest list.
     */
    public ArrayAdapter<String> getListAdapter() {
        return listAdapter;
    }

    private void afis_lista() {

        myNomeList.clear();
        for (int i = 0; i < arPozCom.size(); i++) {
            // Example: quantity 2 at unit price 3.455 shows as 2 X 3.46 lei = 6.91 lei. The amount
            // is rounded from the exact product, so it can differ from quantity times the shown
            // price (6.92).
            BigDecimal mySuma = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, RoundingMode.HALF_UP);

            String rand2 = arPozCom.get(i).getCantitate().toString() + " X ";
            String rand21 = rand2 + arPozCom.get(i).getPu().setScale(2, RoundingMode.HALF_UP).toString() + " lei = " + mySuma.toString() + " lei";

            String m_preparare = arPozCom.get(i).getPreparare().trim();
            if (!m_preparare.isEmpty() && !m_preparare.equalsIgnoreCase("")) {
                rand21 = rand21 + "\n(" + m_preparare + ")";
            }

            // An empty status adds one banner line and status A, in any case, adds another; other
            // statuses add none.
            if (arPozCom.get(i).getStare_prod().isEmpty()) {
                rand21 = rand21 + "\n- - - - - - - - N E B O N A T - - - - - - - -";
            }

            if (arPozCom.get(i).getStare_prod().equalsIgnoreCase("A")) {
                rand21 = rand21 + "\n- - - - - I N   A S T E P T A R E - - - - - -";
            }

            myNomeList.add(arPozCom.get(i).getDenumire().trim() + "\n" + rand21);
        }

        listAdapter = new ArrayAdapter<String>(this, R.layout.listproduserow, myNomeList);
        lstProduse.setAdapter(listAdapter);
    }

    /**
     * Lines with a null or empty code, name or cod_gest are left out of the total, though
     * afis_lista still lists them. Each line is rounded to two decimals before adding, so the
     * total matches the shown line amounts, e.g. 1 × 2.345 and 3 × 1.10 give 2.35 + 3.30 = 5.65.
     */
    private BigDecimal calculTotal() {
        BigDecimal myTotal = BigDecimal.ZERO;

        for (int i = 0; i < arPozCom.size(); i++) {
            if (arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase("")
                    && arPozCom.get(i).getDenumire() != null && !arPozCom.get(i).getDenumire().equalsIgnoreCase("")
                    && arPozCom.get(i).getCod_gest() != null && !arPozCom.get(i).getCod_gest().equalsIgnoreCase("")) {
                BigDecimal mySuma = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, RoundingMode.HALF_UP);
                myTotal = myTotal.add(mySuma);
            }
        }

        return myTotal;
    }

    private void veri_sterg_poz() {
        if (pozSelectat == -1) {
            Toast.makeText(getApplicationContext(), "Alegeti o pozitie din lista.", Toast.LENGTH_LONG).show();
            return;
        }

        // Only a line with an empty status may be deleted; any other line gets a toast message
        // instead.
        if (arPozCom.get(pozSelectat).getStare_prod().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(slista.this);
            // The dialog cannot be dismissed with back or an outside touch, so only Da or Nu
            // closes it, and only Da deletes.
            builder.setMessage("Stergeti produsul:\n" + arPozCom.get(pozSelectat).getDenumire().trim() + " ?").setCancelable(false).setPositiveButton("Da", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sterg_poz();
                }
            }).setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(getApplicationContext(), "Nu se permite stergerea unei pozitii bonate!\nEfectuati stornarea de pe PC.", Toast.LENGTH_LONG).show();
        }
    }

    private void sterg_poz() {

        // Removal shifts later positions down, so the selection is reset to -1 and the button
        // hidden before the list is redrawn.
        arPozCom.remove(pozSelectat);
        cmdSterg.setVisibility(View.INVISIBLE);
        pozSelectat = -1;
        afis_lista();
        // The title total is recomputed because the removed line no longer counts.
        setTitle("Total: " + calculTotal().toString() + " lei (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");
    }
}
