/*
 * Shows a dialog where an extra amount on top of an order sum can be entered either as a percent
 * or as a value, keeping both fields and the final total in step. The constructor stores the sum
 * and the calling Activity. showPopup inflates popup_bacsis, wires text watchers and buttons, and
 * shows the dialog. The watchers and the 5, 10 and 15 buttons all funnel into calcul. calcul keeps
 * the last percent and value in shared fields, which the accept button passes to insertBacsis.
 */
package com.example.mobilewaitersl.generics.popups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilewaitersl.Biblio;
import com.example.mobilewaitersl.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BacsisPopup {

    Context ctx;
    Activity ctxAct = null;
    AlertDialog dialogBacsis;

    Button cmdAccept;
    Button cmdRenunt;
    Button cmdBacsis5;
    Button cmdBacsis10;
    Button cmdBacsis15;

    EditText txtValoareBacsis;
    EditText txtProcentBacsis;
    TextView txtValInit;
    TextView txtValFin;

    /**
     * valProcent is always a whole number after calcul. procent is whole after the value path,
     * while the percent path stores the parsed text as is, e.g. 12.7.
     */
    BigDecimal sumaComanda = BigDecimal.ZERO;
    BigDecimal sumaCuBacsis = BigDecimal.ZERO;
    BigDecimal procent = BigDecimal.ZERO;
    BigDecimal valProcent = BigDecimal.ZERO;



    public BacsisPopup(Context ctx, BigDecimal sumaComanda) {
        this.ctx = ctx;
        this.sumaComanda = sumaComanda;
        // The final total starts equal to the order sum, so the dialog opens showing no extra
        // amount.
        this.sumaCuBacsis = sumaComanda;

        // Only an Activity supplies the layout inflater that showPopup needs; any other context
        // leaves ctxAct null.
        if (ctx instanceof Activity) {
            ctxAct = (Activity) ctx;
        }
    }

    public void showPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Without an Activity nothing is shown and dialogBacsis stays unset, so closeDialog must
        // only follow a showPopup that got past this check.
        if (ctxAct == null) {
            return;
        }

        LayoutInflater inflater = ctxAct.getLayoutInflater();

        View v = inflater.inflate(R.layout.popup_bacsis, null);
        builder.setView(v);
        txtValInit = (TextView) v.findViewById(R.id.txtValInit);
        txtValInit.setText(sumaComanda.toString());

        txtValFin = (TextView) v.findViewById(R.id.txtValFin);
        txtValFin.setText(sumaCuBacsis.toString());

        txtValoareBacsis = (EditText) v.findViewById(R.id.txtValoareBacsis);
        txtProcentBacsis = (EditText) v.findViewById(R.id.txtProcentBacsis);

        cmdAccept = (Button) v.findViewById(R.id.cmdAccept);
        cmdRenunt = (Button) v.findViewById(R.id.cmdRenunt);

        cmdBacsis5 = (Button) v.findViewById(R.id.bacsis_5);
        cmdBacsis10 = (Button) v.findViewById(R.id.bacsis_10);
        cmdBacsis15 = (Button) v.findViewById(R.id.bacsis_15);


        txtValoareBacsis.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The focus check stops a loop: calcul writes into the other field, whose watcher
                // then fires but skips because that field is not focused.
                if (txtValoareBacsis.isFocused()) {
                    calcul(false);
                }
            }
        });

        txtProcentBacsis.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtProcentBacsis.isFocused()) {
                    calcul(true);
                }
            }
        });


        cmdAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the percent field's text is checked; the values passed on are those calcul
                // last stored, not a fresh parse.
                if (txtProcentBacsis.getText().toString().isEmpty() || !Biblio.myIsNumeric(txtProcentBacsis.getText().toString())) {
                    Toast.makeText(ctx, "Introduceți o valoare validă!", Toast.LENGTH_SHORT).show();
                    return;
                }
                insertBacsis(valProcent, procent);
                closeDialog();

            }
        });
        cmdBacsis5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Focusing first lets the percent watcher react to setText. The explicit
                // calcul(true) still computes if the watcher did not, and running it twice gives
                // the same values.
                txtProcentBacsis.requestFocus();
                txtProcentBacsis.setText("5");
                calcul(true);
            }
        });
        cmdBacsis10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtProcentBacsis.requestFocus();
                txtProcentBacsis.setText("10");
                calcul(true);
            }
        });
        cmdBacsis15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtProcentBacsis.requestFocus();
                txtProcentBacsis.setText("15");
                calcul(true);
            }
        });

        cmdRenunt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
            }
        });
        dialogBacsis = builder.create();
        // Resizes the dialog when the soft keyboard opens, so the input fields stay visible.
        dialogBacsis.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogBacsis.show();
    }

    public void insertBacsis(BigDecimal valoareBacsis, BigDecimal procentBacsis) {

    }


    public void closeDialog() {

        dialogBacsis.dismiss();
    }


    /**
     * dinProcent picks the source field: true derives the value from the percent, false derives
     * the percent from the value. Non-numeric source text returns early and leaves every field and
     * the total unchanged.
     */
    private void calcul(boolean dinProcent) {
        if (dinProcent) {
            if (!Biblio.myIsNumeric(txtProcentBacsis.getText().toString())) {
                return;
            }
            procent = Biblio.tryCastBigDecimal(txtProcentBacsis.getText().toString());

            // Fractions of the percent are dropped by truncation toward zero, e.g. 12.7 becomes
            // 12.
            BigDecimal procentCalc = new BigDecimal(procent.toBigInteger());//ca sa nu mi sa bage fractiile!!!!!

            // Example: sum 87.50 and percent 12 give 0.1200 × 87.50 = 10.5, floored to 10, so the
            // final total becomes 97.50.
            valProcent = sumaComanda.multiply(procentCalc.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP)).setScale(0, BigDecimal.ROUND_FLOOR);
            sumaCuBacsis = sumaComanda.add(valProcent);
            txtValFin.setText(sumaCuBacsis.toString());
            txtValoareBacsis.setText(valProcent.toString());
        } else {
            if (!Biblio.myIsNumeric(txtValoareBacsis.getText().toString())) {
                return;
            }
            valProcent = Biblio.tryCastBigDecimal(txtValoareBacsis.getText().toString());

            // The typed value is truncated to a whole number, e.g. 10.9 becomes 10, and that whole
            // value replaces valProcent.
            BigDecimal valCalc = new BigDecimal(valProcent.toBigInteger()); //ca sa nu mi sa bage fractiile!!!!!
            valProcent = valCalc;

            sumaCuBacsis = sumaComanda.add(valCalc);
            txtValFin.setText(sumaCuBacsis.toString());
            // A zero order sum would make the division throw, so the percent is shown as 0
            // instead.
            if (sumaComanda.compareTo(BigDecimal.ZERO) != 0) {
                // Example: sum 87.50 and value 10 give 97.50 / 87.50 = 1.1143 at four decimals.
                // Minus 1 is 0.1143, and times 100 floored gives 11.
                procent = sumaCuBacsis.divide(sumaComanda, 4, RoundingMode.HALF_UP).subtract(BigDecimal.ONE);
                procent = procent.multiply(new BigDecimal(100)).setScale(0, BigDecimal.ROUND_FLOOR);
            } else {
                procent = BigDecimal.ZERO;
            }
            txtProcentBacsis.setText(procent.toString());
        }
    }
}
