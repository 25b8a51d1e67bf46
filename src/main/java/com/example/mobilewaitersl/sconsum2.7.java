package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sconsum2 extends Activity  {

    private String myNr_intern_masanoua;
    private ArrayList<String> myNr_meseList = new ArrayList<String>();
    private ArrayList<Boolean> myOcupat_meseList = new ArrayList<Boolean>();
    private String nrMasa;
    private String myNr_masa_transfer = "";
    private String nr_intern;
    private ProgressDialog progress;
    private Biblio myBiblio;
    private ProgressDialog PDiag;
    private DBManager dbManager;
    private Boolean laPachet = false;

    private void insereazaComandaNoua() {

        if (myOcupat_meseList.get(myNr_meseList.indexOf(myNr_masa_transfer))) {

            myNr_intern_masanoua = myBiblio.da_urmat(this);

            if (myNr_intern_masanoua.contentEquals(""))
                return;
            java.sql.Date datacom = null;
            java.sql.Time ttimecom = null;

            String myQuerryDatacom = " SELECT getdate() AS mytime ";

            try {
                String s = myBiblio.daHTTP_SQL(myQuerryDatacom);
                if (s == null) {
                    progress.dismiss();
                    return;
                }

                JSONObject mainObject = new JSONObject(s);
                JSONArray jArray = mainObject.getJSONArray("recordset");
                String data;

                data = jArray.getJSONObject(0).getString("mytime");
                datacom = java.sql.Date.valueOf(data.substring(0, 10));
                String time;
                time = data.substring(11, 19);
                ttimecom = java.sql.Time.valueOf(time);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String myQuerryInsert;
            if (!laPachet)
                myQuerryInsert = "INSERT INTO gest_comanda (tip_docum, nr_intern, data, ora, nr_masa, cod_ospata, id_aplicat) VALUES ('COM','" + myNr_intern_masanoua + "', '" +
                        datacom.toString() + "', '" + ttimecom.toString() + "', '" + myNr_masa_transfer + "', " + Biblio.getOapplic_iduser() + ", 'AN')";
            else myQuerryInsert = "INSERT INTO gest_comanda (tip_docum, nr_intern, data, ora, nr_masa, cod_ospata, id_aplicat, la_pachet) VALUES ('COM','" + myNr_intern_masanoua + "', '" +
                    datacom.toString() + "', '" + ttimecom.toString() + "', '" + myNr_masa_transfer + "', " + Biblio.getOapplic_iduser() + ", 'AN',  1 )";


            String s = myBiblio.daHTTP_SQL(myQuerryInsert);

            if (s == null) {
                progress.dismiss();
                return;
            }

            String myQuerrymodificCodComanda = "";
            for (int i = 0; i < Biblio.copyArPozCom.size(); i++) {
                if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO) > 0)
                    if (Biblio.copyArPozCom.get(i).getCantitate().compareTo(Biblio.copyArPozCom.get(i).getCantitatePlatita()) == 0)
                    /*Daca toata cantitatea produsului e bifata, mut produsul pe comanda noua;
                    altfel inserez cantitatea bifata pe comanda noua si las restul pe comanda veche
                     * */ {
                        myQuerrymodificCodComanda = myQuerrymodificCodComanda +
                                " UPDATE gest_esalon SET nr_intern = '" + myNr_intern_masanoua + "' WHERE nr_intern='" + nr_intern + "' AND cod='" + Biblio.copyArPozCom.get(i).getCod() + "'; ";
                    } else {
                        BigDecimal mySuma = Biblio.copyArPozCom.get(i).getCantitatePlatita().multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                        BigDecimal mySumaramasa = Biblio.copyArPozCom.get(i).getCantitate().subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita()).multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                        myQuerrymodificCodComanda = myQuerrymodificCodComanda + "INSERT INTO gest_esalon  (nr_intern, cod, cod_gest, cantitate, suma,  pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, k_tva_poz)  VALUES (" +
                                "'" + myNr_intern_masanoua + "', '" + Biblio.copyArPozCom.get(i).getCod() + "', '" +
                                Biblio.copyArPozCom.get(i).getCod_gest() + "', " +
                                Biblio.copyArPozCom.get(i).getCantitatePlatita() + ", " + mySuma + ", " +
                                Biblio.copyArPozCom.get(i).getPu_vanzare() + ", '" + myBiblio.da_urmat(this) + "', '" +
                                Biblio.copyArPozCom.get(i).getStare_prod() + "', '" + "PREPARARE:" + Biblio.copyArPozCom.get(i).getPreparare().trim().replace("'", "''") + "',   1,  " + Biblio.copyArPozCom.get(i).getK_tva() + " ); " +
                                "UPDATE gest_esalon SET cantitate = " + Biblio.copyArPozCom.get(i).getCantitate().subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita()) + ", suma=" + mySumaramasa +
                                " WHERE nr_intern='" + nr_intern + "' AND cod='" + Biblio.copyArPozCom.get(i).getCod() + "'; ";

                    }
            }

            s = myBiblio.daHTTP_SQL(myQuerrymodificCodComanda);
            if (s != null) {
                finish();
            } else {
                mesaj("");
            }

            myBiblio.scrieJurnal("----------------------------------------------------------------------");
            myBiblio.scrieJurnal("Transfer partial: de pe masa " + nrMasa + " pe masa " + myNr_masa_transfer + "  , Masa " + nrMasa + " , " + Biblio.getOapplic_username());
            myBiblio.scrieJurnal("Produs transferat             Cant.       Valoare");
            for (int i = 0; i < Biblio.copyArPozCom.size(); i++) {
                if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO) != 0)
                    myBiblio.scrieJurnal(myBiblio.fillSpace(Biblio.copyArPozCom.get(i).getDenumire().trim(), 29) + " " + myBiblio.fillSpace(Biblio.copyArPozCom.get(i).getCantitatePlatita().setScale(2, BigDecimal.ROUND_HALF_UP).toString(), 11) + " " + Biblio.copyArPozCom.get(i).getCantitatePlatita().multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP));
            }
            myBiblio.scrieJurnal("Transfer partial finalizat.");
            myBiblio.scrieJurnal("----------------------------------------------------------------------");

        } else {

            if (laPachet) {
                Toast.makeText(this, "Nu puteti transfera produse la pachet pe o masa ocupata!", Toast.LENGTH_SHORT).show();
                return;
            }

            String myQuerrymodificCodComanda = "";

            for (int i = 0; i < Biblio.copyArPozCom.size(); i++) {
                if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO) > 0)
                    if (Biblio.copyArPozCom.get(i).getCantitate().compareTo(Biblio.copyArPozCom.get(i).getCantitatePlatita()) == 0)
                    /*Daca toata cantitatea produsului e bifata, mut produsul pe comanda deschisa a mesei destinatie;
                    altfel inserez cantitatea bifata pe acea comanda si las restul pe comanda veche
                     * */ {
                        myQuerrymodificCodComanda = myQuerrymodificCodComanda +
                                "UPDATE gest_esalon SET nr_intern = ( SELECT nr_intern FROM gest_comanda WHERE nr_masa='" + myNr_masa_transfer.substring(0, 4).trim() + "' AND inchis=0) WHERE nr_intern='" +
                                nr_intern + "' AND cod ='" + Biblio.copyArPozCom.get(i).getCod() + "'; ";

                    } else {
                        BigDecimal mySuma = Biblio.copyArPozCom.get(i).getCantitatePlatita().multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                        BigDecimal mySumaramasa = Biblio.copyArPozCom.get(i).getCantitate().subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita()).multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                        myQuerrymodificCodComanda = myQuerrymodificCodComanda + "INSERT INTO gest_esalon  (nr_intern, cod, cod_gest, cantitate, suma,  pu_vanzare, nr_intpoz, stare_prod, obspoz, poz)  VALUES (" +
                                "( SELECT nr_intern FROM gest_comanda WHERE nr_masa='" + myNr_masa_transfer.substring(0, 4).trim() + "'  AND inchis=0), '" +
                                Biblio.copyArPozCom.get(i).getCod() + "', '" +
                                Biblio.copyArPozCom.get(i).getCod_gest() + "', " +
                                Biblio.copyArPozCom.get(i).getCantitatePlatita() + ", " + mySuma + ", " +
                                Biblio.copyArPozCom.get(i).getPu_vanzare() + ", '" + myBiblio.da_urmat(this) + "', '" +
                                Biblio.copyArPozCom.get(i).getStare_prod() + "', '" + "PREPARARE:" + Biblio.copyArPozCom.get(i).getPreparare().trim().replace("'", "''") + "',   1); " +

                                "UPDATE gest_esalon SET cantitate = " + Biblio.copyArPozCom.get(i).getCantitate().subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita()) + ", suma=" + mySumaramasa +
                                " WHERE nr_intern='" + nr_intern + "' AND cod='" + Biblio.copyArPozCom.get(i).getCod() + "'; ";

                    }

            }


            String s = myBiblio.daHTTP_SQL(myQuerrymodificCodComanda);


            if (s != null) {
                finish();
            } else {
                mesaj("");
            }

            myBiblio.scrieJurnal("----------------------------------------------------------------------");
            myBiblio.scrieJurnal("Transfer partial: de pe masa " + nrMasa + " pe masa " + myNr_masa_transfer + "  , Masa " + nrMasa + " , " + Biblio.getOapplic_username());
            myBiblio.scrieJurnal("Produs transferat             Cant.       Valoare");
            for (int i = 0; i < Biblio.copyArPozCom.size(); i++) {
                if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO) != 0)
                    myBiblio.scrieJurnal(myBiblio.fillSpace(Biblio.copyArPozCom.get(i).getDenumire().trim(), 29) + " " + myBiblio.fillSpace(Biblio.copyArPozCom.get(i).getCantitatePlatita().setScale(2, BigDecimal.ROUND_HALF_UP).toString(), 11) + " " + Biblio.copyArPozCom.get(i).getCantitatePlatita().multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP));
            }
            myBiblio.scrieJurnal("Transfer partial finalizat.");
            myBiblio.scrieJurnal("----------------------------------------------------------------------");
            myBiblio.calcSumaComanda(nr_intern);
            myBiblio.calcSumaComanda(myNr_masa_transfer);
        }

        myBiblio.calcSumaComanda(nr_intern);
        myBiblio.calcSumaComanda(myNr_intern_masanoua);


    }

    public static ArrayList<pozcom> arPozCom = new ArrayList<>();
    private void discount() {
        if (arPozCom.size() == 0) {
            Toast.makeText(this, "Valoarea notei de plata este 0! \n Nu puteti acorda reduceri.", Toast.LENGTH_SHORT).show();
            return;
        }

        PDiag = ProgressDialog.show(this, "Asteptati", "Verificari...", true);
        final boolean[] maiAmDiscount = {false};

        new Thread(new Runnable() {
            public void run() {

                dbManager.delete((long) 1);

                for (int i = 0; i < arPozCom.size(); i++) {

                    if (arPozCom.get(i).getCod().substring(0, 4).equalsIgnoreCase("DISC")) {
                        // Este deja o pozitie discount pe nota de plata, pregatesc afisarea mesajului de avertizare"
                        maiAmDiscount[0] = true;
                        break;
                    }

                    arPozCom.get(i).setfDiscount(e_prod_fara_discount(arPozCom.get(i).getCod()));
                    if (!e_prod_fara_discount(arPozCom.get(i).getCod()))
                        dbManager.insert(arPozCom.get(i).getCod(), arPozCom.get(i).getK_tva(), arPozCom.get(i).getCod_gest(), arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu_vanzare()));


                }

                runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public void run() {
                        PDiag.dismiss();

                        if (maiAmDiscount[0]) { //Este deja o pozitie discount pe nota de plata:
                            dbManager.delete((long) 1);
                            Toast.makeText(sconsum2.this, "Nu puteti acorda doua reduceri pe o nota de plata; Eliminati mai intai reducerea existenta!", Toast.LENGTH_SHORT).show();

                            return;
                        }

                        if (calculTotalptDiscount().compareTo(BigDecimal.ZERO) == 0) {
                            Toast.makeText(sconsum2.this, "Valoarea produselor la care se poate acorda discount este 0! \n Nu puteti acorda discount-uri.", Toast.LENGTH_SHORT).show();
                            dbManager.delete((long) 1);
                            return;
                        }

                        afis_ecran_discount();

                    }
                });

            }
        }).start();

    }

    private boolean e_prod_fara_discount(String cod) {
        boolean e_fara_disco = false;

        String myQuerry = "SELECT gr1.fdiscount,  gr2.fdiscount as fdiscount2,  n.fdiscount as fdiscprod  FROM gest_nomencla gr1,   gest_nomencla n " +
                " LEFT JOIN gest_nomencla gr2 ON   gr2.cod = n.cod_grupa2   " +
                " WHERE n.cod_grupa = gr1.cod " +
                "  AND n.cod ='" + cod + "' ";

        try {
            String s = myBiblio.daHTTP_SQL(myQuerry);
            if (s == null) {
                return e_fara_disco;
            }

            JSONObject mainObject = new JSONObject(s);
            JSONArray jArray = mainObject.getJSONArray("recordset");
            JSONObject recordLine = jArray.getJSONObject(0);

            if (recordLine.getBoolean("fdiscount") || recordLine.getBoolean("fdiscount2") || recordLine.getBoolean("fdiscprod"))
                e_fara_disco = true;
            else e_fara_disco = false;


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return e_fara_disco;
    }

    private void afis_ecran_discount() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Setati valoarea");


// Intializare layer reducere ----------------------------------------------------------------------------------------------------------------


            View viewInflated = LayoutInflater.from(this).inflate(R.layout.discount, (ViewGroup) this.findViewById(android.R.id.content), false);

            final TextView textViewValInit = (TextView) viewInflated.findViewById(R.id.textViewValoareInitiala);
            textViewValInit.setText(calculTotalptDiscount().toString());

            final EditText editTextProcentDiscount = (EditText) viewInflated.findViewById(R.id.editTextProcentDiscount);
            final EditText editTextValoareDiscount = (EditText) viewInflated.findViewById(R.id.editTextValoareDiscount);
            final TextView textViewValoareValDiscount = (TextView) viewInflated.findViewById(R.id.textViewValoare_Discount);


            editTextProcentDiscount.setText("0");
            editTextValoareDiscount.setText("0");
            textViewValoareValDiscount.setText(textViewValInit.getText());

            editTextProcentDiscount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus) { // Lost focus
                        String procDiscount;

                        if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("") == 0)
                            procDiscount = "0";
                        else procDiscount = editTextProcentDiscount.getText().toString();

                        String valDiscount;
                        if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0)
                            valDiscount = "0";
                        else valDiscount = editTextValoareDiscount.getText().toString();


                        Double val = Double.valueOf(procDiscount) * Double.valueOf(textViewValInit.getText().toString()) / 100;
                        editTextValoareDiscount.setText(BigDecimal.valueOf(val).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                        textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - Double.valueOf(valDiscount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());

                    }

                }
            });

            editTextValoareDiscount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus) { // Lost focus
                        String procDiscount;

                        if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("") == 0)
                            procDiscount = "0";
                        else procDiscount = editTextProcentDiscount.getText().toString();

                        String valDiscount;
                        if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0)
                            valDiscount = "0";
                        else valDiscount = editTextValoareDiscount.getText().toString();


                        Double val = Double.valueOf(valDiscount) * 100 / Double.valueOf(textViewValInit.getText().toString());
                        editTextProcentDiscount.setText(BigDecimal.valueOf(val).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                        textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - Double.valueOf(valDiscount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());

                    }

                }
            });


            builder.setView(viewInflated);

            builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0 && editTextProcentDiscount.getText().toString().compareToIgnoreCase("") == 0) {
                        return;
                    }

                    if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("0") == 0 && editTextProcentDiscount.getText().toString().compareToIgnoreCase("0") != 0) {

                        String procDiscount;

                        if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("") == 0)
                            procDiscount = "0";
                        else procDiscount = editTextProcentDiscount.getText().toString();

                        String valDiscount;
                        if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0)
                            valDiscount = "0";
                        else valDiscount = editTextValoareDiscount.getText().toString();


                        Double val = Double.valueOf(procDiscount) * Double.valueOf(textViewValInit.getText().toString()) / 100;
                        editTextValoareDiscount.setText(BigDecimal.valueOf(val).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                        textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - Double.valueOf(valDiscount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                    }

                    if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("0") != 0 && editTextProcentDiscount.getText().toString().compareToIgnoreCase("0") == 0) {
                        String procDiscount;

                        if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("") == 0)
                            procDiscount = "0";
                        else procDiscount = editTextProcentDiscount.getText().toString();

                        String valDiscount;
                        if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0)
                            valDiscount = "0";
                        else valDiscount = editTextValoareDiscount.getText().toString();


                        Double val = Double.valueOf(valDiscount) * 100 / Double.valueOf(textViewValInit.getText().toString());
                        editTextProcentDiscount.setText(BigDecimal.valueOf(val).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                        textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - Double.valueOf(valDiscount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                    }

                    if (Double.parseDouble(editTextValoareDiscount.getText().toString()) > 0)
                        addDiscount(Double.parseDouble(editTextValoareDiscount.getText().toString()), Double.parseDouble(editTextProcentDiscount.getText().toString()));

                    dialog.dismiss();

                }
            });

            builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dbManager.delete((long) 1);

                }
            });

            builder.show();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }




}
