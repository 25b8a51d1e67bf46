package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.mobilewaitersl.generics.popups.BacsisPopup;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sconsum2 extends Activity {

    private DBManager dbManager;
    private Biblio myBiblio;
    private Vibrator vibe;
    private String nrMasa;
    private String nr_intern;
    private Button cmdPlus;
    private Button cmdMinus;
    private Button cmdSterg;
    private ProgressDialog PDiag;
    private int sectieCurenta=1;
    private ArrayList<String> arSectii_cod_gest = new ArrayList<>();
    private int pozSelectat = -1;
    private String SELCLIENT="";
    private String ID_PLATA="";
    InsertBacsis popupBacsis;
    String cod_bacsis = "BACSI";

    public static ArrayList<pozcom> arPozCom = new ArrayList<>();

    private void addDiscount(double valoare, double procent){
        PDiag = ProgressDialog.show(this, "Asteptati", "Inroducere discount ...", true);

        String local_cod = "";
        String local_cod_gest = "";
        String local_den_gest = "";
        Cursor cursor;
        ArrayList<Double> sumaList = new ArrayList<>();
        ArrayList<Integer> k_tvaList = new ArrayList<>();
        ArrayList<String> cod_gestList = new ArrayList<>();

        cursor = dbManager.fetch1();

        while (!cursor.isAfterLast()) {
            sumaList.add(BigDecimal.valueOf(cursor.getDouble(0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            k_tvaList.add(cursor.getInt(1));
            cod_gestList.add(cursor.getString(2).trim());
            cursor.moveToNext();
        }

        cursor.close();

        if (sumaList.size() > 0) {

            for(int i = 0; i< sumaList.size(); i++){

                Integer local_ktva = k_tvaList.get(i);

                // discount item code depends on the VAT category
                switch(local_ktva){

                    case 0: local_cod = "DISC8"; break;
                    case 5: local_cod = "DISC7"; break;
                    case 9: local_cod = "DISC6"; break;
                    case 19: local_cod = "DISC5"; break;
                    default: local_cod = "DISC5"; break;

                }

                String myquerry = "SELECT cod_gest from gest_nomencla where cod=" + Biblio.sqlval(local_cod) + ";";
                String s = myBiblio.daHTTP_SQL(myquerry);

                if (s != null) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(s);

                        JSONArray jsonArray = jsonRootObject.getJSONArray("recordset");
                        JSONObject jsonObject = jsonArray.getJSONObject(0);

                        local_cod_gest = jsonObject.getString("cod_gest").trim();

                        if(local_cod_gest.equalsIgnoreCase("")){
                            local_cod_gest = cod_gestList.get(i);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String myQuerryDenGest = "SELECT den_gest from gest_gestiuni WHERE cod_gest=" + Biblio.sqlval(local_cod_gest) + ";";
                String sDenGest = myBiblio.daHTTP_SQL(myQuerryDenGest);

                if (sDenGest != null) {

                    try {
                        JSONObject jsonRootObject = new JSONObject(sDenGest);
                        JSONArray jsonArray = jsonRootObject.getJSONArray("recordset");
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        local_den_gest = jsonObject.getString("den_gest").trim();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Double val_discount = sumaList.get(i) * procent / 100;

                if(val_discount != 0){

                    pozcom discPoz = new pozcom();

                    discPoz.setCod(local_cod);
                    discPoz.setPoz(BigDecimal.valueOf(arPozCom.size()+1));
                    discPoz.setDenumire(myBiblio.dacSQL("gest_nomencla","denumire", "COD="+Biblio.sqlval(local_cod)));
                    discPoz.setCantitate(BigDecimal.ZERO.subtract(BigDecimal.ONE).setScale(2, BigDecimal.ROUND_HALF_UP));
                    discPoz.setCod_gest(local_cod_gest);
                    discPoz.setPu(BigDecimal.valueOf(val_discount).setScale(2, BigDecimal.ROUND_HALF_UP));
                    discPoz.setPu_vanzare(BigDecimal.valueOf(val_discount).setScale(2, BigDecimal.ROUND_HALF_UP));
                    discPoz.setDen_gest(local_den_gest);
                    discPoz.setStare_prod("");
                    discPoz.setK_tva(local_ktva);
                    arPozCom.add(discPoz);
                }

                afis_lista();
                calculTotal();

            }
        }

        PDiag.dismiss();

    }

    private void transfer_partial(){
        Biblio.copyArPozCom = arPozCom;
        Intent i = new Intent(this, PlataPartiala.class);
        i.putExtra("mod", 2);
        startActivityForResult(i, 3);
    }

    private void stornare() {

        if (arPozCom.get(pozSelectat).getCod().substring(0,4).compareToIgnoreCase("DISC")==0){
            deleteDiscountFromDB();
        }else{
            try {

                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle("Cantitate stornare");

                LayoutInflater factory = LayoutInflater.from(this);

                final View myLayout = factory.inflate(R.layout.stornare, (ViewGroup) findViewById(android.R.id.content), false);

                final EditText editTextCantitate = myLayout.findViewById(R.id.editTextCantitate);

                Button cmdPlus = myLayout.findViewById(R.id.buttonPlus);
                cmdPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        double cant = Double.parseDouble(editTextCantitate.getText().toString());

                        if(cant<0) cant++;

                        editTextCantitate.setText(BigDecimal.valueOf(cant).setScale(2, BigDecimal.ROUND_HALF_UP).toString());

                    }
                });

                Button cmdMinus = myLayout.findViewById(R.id.buttonMinus);
                cmdMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double cant = Double.parseDouble(editTextCantitate.getText().toString());

                        if (BigDecimal.valueOf(cant).compareTo(BigDecimal.ZERO.subtract(arPozCom.get(pozSelectat).getCantitate())) > 0) {
                            cant--;
                        }

                        editTextCantitate.setText(BigDecimal.valueOf(cant).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                    }
                });


                builder1.setView(myLayout);

                builder1.setPositiveButton(
                        "Accept",

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                if (BigDecimal.valueOf(Double.parseDouble(editTextCantitate.getText().toString())).compareTo(BigDecimal.ZERO.subtract(arPozCom.get(pozSelectat).getCantitate())) >= 0) {
                                    if (Double.parseDouble(editTextCantitate.getText().toString()) < 0) {

                                        pozcom myStorn = arPozCom.get(pozSelectat);

                                        pozcom myCopy = new pozcom();

                                        myCopy.setStare_prod("");
                                        myCopy.setCantitate(BigDecimal.valueOf(Double.parseDouble(editTextCantitate.getText().toString())));
                                        myCopy.setPu_vanzare(myStorn.getPu_vanzare());
                                        myCopy.setPu(myStorn.getPu());
                                        myCopy.setCod_gest(myStorn.getCod_gest());
                                        myCopy.setCod(myStorn.getCod());
                                        myCopy.setDenumire(myStorn.getDenumire());
                                        myCopy.setK_tva(myStorn.getK_tva());
                                        myCopy.setProduseRetetaList(myStorn.produseRetetaList);
                                        myCopy.setRetetaVar(myStorn.isRetetaVar());
                                        myCopy.setE_fix(myStorn.isE_fix());

                                        if (myCopy.isRetetaVar()) {

                                            String myQuerry = "SELECT r.cod_gest,  r.nr_intern,  r.cantitate,  r.pu,  r.cod_ing,  r.e_fix,  r.id_etapa  FROM gest_retet_v r" +
                                                    " WHERE r.nr_intern = " + Biblio.sqlval(nr_intern) +
                                                    " AND r.nr_intpoz =" + Biblio.sqlval(String.valueOf(arPozCom.get(pozSelectat).getNr_intpoz())) + " ";

                                            String result = myBiblio.daHTTP_SQL(myQuerry);

                                            if (result == null) {
                                                mesaj("");
                                                return;
                                            }

                                            try {

                                                JSONObject jsonRootObject = new JSONObject(result);

                                                JSONArray recordset = jsonRootObject.getJSONArray("recordset");

                                                for (int i = 0; i < recordset.length(); i++) {
                                                    JSONObject recordLine = recordset.getJSONObject(i);

                                                    pozcom prodRet = new pozcom();
                                                    prodRet.setCantitate(BigDecimal.valueOf(recordLine.getDouble("cantitate")));
                                                    prodRet.setPu_vanzare(BigDecimal.valueOf(recordLine.getDouble("pu")));
                                                    prodRet.setCod_gest(recordLine.getString("cod_gest").trim());
                                                    prodRet.setCod(recordLine.getString("cod_ing").trim());
                                                    prodRet.setIdEtapa(recordLine.getString("id_etapa").trim());
                                                    prodRet.setE_fix(recordLine.getBoolean("e_fix"));
                                                    myCopy.produseRetetaList.add(prodRet);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        myBiblio.scrieJurnal("Stergere pozitie nebonata(stornare): " + arPozCom.get(pozSelectat).getDenumire().trim() + ", Cantitatea: " + myCopy.getCantitate() + ", Masa " + nrMasa + " , " + Biblio.getOapplic_username());

                                        arPozCom.add(myCopy);

                                        afis_lista();
                                        setTitle("Total: " + calculTotal().toString() + " lei (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");

                                    }
                                }
                                cmdSterg.setVisibility(View.GONE);
                                dialog.dismiss();
                            }
                        });

                builder1.setNegativeButton(
                        "Renunt",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                cmdSterg.setVisibility(View.GONE);
                            }
                        });

                builder1.show();

            } catch (Exception e) {
                e.printStackTrace(); }

        }
    }

    private void plata_partiala(){
        Biblio.copyArPozCom = arPozCom;
        Intent i = new Intent(this, PlataPartiala.class);
        i.putExtra("mod", 1);
        startActivityForResult(i, 2);
    }

    private void plata_partialaFin(){

        boolean amPozitiiAchitate = false;

        for(int i=0; i<Biblio.copyArPozCom.size(); i++){
            if(Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO)>0){
                amPozitiiAchitate = true;
                break;
            }
        }

        if(amPozitiiAchitate) {

            Intent j = new Intent(this, TipPlata_fNFC.class);
            j.putExtra("total", calculTotalNotaPartiala().toString());
            j.putExtra("selclient", SELCLIENT);
            j.putExtra("idplata", ID_PLATA);
            j.putExtra("mod", 2);
            startActivityForResult(j, 5);
        }
    }

    private void deleteDiscountFromDB(){

        PDiag = ProgressDialog.show(this, "Asteptati", "Stergere discount...", true);

        String myQuerry = "DELETE from gest_esalon" +
                " WHERE cod=" + Biblio.sqlval(arPozCom.get(pozSelectat).getCod())+
                " AND nr_intpoz=" + Biblio.sqlval(String.valueOf(arPozCom.get(pozSelectat).getNr_intpoz()));

        String s = myBiblio.daHTTP_SQL(myQuerry);

        if (s != null){
            PDiag.dismiss();

            myBiblio.scrieJurnal("Stergere pozitie nebonata(stornare): " + arPozCom.get(pozSelectat).getDenumire().trim() + ", Cantitatea: -1, Masa " + nrMasa + " , " + Biblio.getOapplic_username());

            arPozCom.remove(pozSelectat);

            myBiblio.calcSumaComanda(nr_intern);

            afis_lista();

        }else{
            PDiag.dismiss();
            Toast.makeText(this,"Eroare la stergerea discountului! \n Reincecati! ",Toast.LENGTH_SHORT).show();
        }

    }


    private void pune5Tva(){
        for(int i=0; i<arPozCom.size(); i++){
            if (arPozCom.get(i).getK_tva()==9){
                arPozCom.get(i).setK_tva(5);
            }
        }
    }

    private void pune9Tva(){
        for(int i=0; i<arPozCom.size(); i++){
            if (arPozCom.get(i).getK_tva()==5){
                arPozCom.get(i).setK_tva(9);
            }
        }
    }

    private void showDaNuDialog(String text) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Atenție!");
        builder1.setMessage(text);

        builder1.setNegativeButton(
                "Renunt",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder1.setPositiveButton(
                "Accept",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        final AlertDialog dialog = builder1.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibe.vibrate(150);
                        cmdNotaAction();
                        dialog.dismiss();
                    }
                });

                Button button2 = (Button) dialog.getButton(dialog.BUTTON_NEGATIVE);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibe.vibrate(150);
                        dialog.dismiss();
                    }
                });

            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

    }

    @Override
    public void finish() {

        String myLockUpd = " Update gest_masa set islock=0 where numar=" + Biblio.sqlval(nrMasa) + " ;";
        String result = myBiblio.daHTTP_SQL(myLockUpd);

        if (result == null) {
            mesaj("Deblocarea mesei a esuat!");
            return;
        }

        super.finish();
    }

    public boolean verificareSumeComandaCuBazaDeDate(){
        BigDecimal cantitatiDB = BigDecimal.ZERO;
        BigDecimal cantitatiLocale = BigDecimal.ZERO;

        BigDecimal valoriDB = BigDecimal.ZERO;
        BigDecimal valoriLocale = BigDecimal.ZERO;

        String querySume = "SELECT SUM(e.suma) AS suma_comanda, SUM(e.cantitate) AS cantitati_comanda FROM gest_esalon e WHERE nr_intern = " + Biblio.sqlval(nr_intern);
        String result = myBiblio.daHTTP_SQL(querySume);

        if (result != null) {
            try {
                JSONObject jsonRootObject = new JSONObject(result);
                JSONArray recordset = jsonRootObject.getJSONArray("recordset");

                for(int i = 0; i < recordset.length(); i++){
                    JSONObject recordLine = recordset.getJSONObject(i);
                    valoriDB = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("suma_comanda")));
                    cantitatiDB = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("cantitati_comanda")));
                    }
                } catch (Exception e) {
                e.printStackTrace();
                }
        }

        for (int i=arPozCom.size()-1; i >= 0; --i)
        {
            BigDecimal mySuma = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
            valoriLocale = valoriLocale.add(mySuma);
        }

        for (int i=arPozCom.size()-1; i >= 0; --i)
        {
            cantitatiLocale = cantitatiLocale.add(arPozCom.get(i).getCantitate());
        }

        if(valoriLocale.compareTo(valoriDB) == 0 && cantitatiLocale.compareTo(cantitatiDB) == 0){
            return true;
        }

        return false;

    }

    public boolean comandaAreNumarIntern(String nr_intern){
        String nr_intern_local = "";
        nr_intern_local = myBiblio.dacSQL("gest_comanda","nr_intern","nr_intern="+myBiblio.sqlval(nr_intern)).trim();

        if(nr_intern_local.trim().isEmpty()){
            return false;
        }else{
            return true;
        }

    }

    public void inserareBacsis(BigDecimal valBacsis, BigDecimal procentBacsis){

        Integer k_tva_bacsis = 0;

        try {
            k_tva_bacsis = Integer.parseInt(myBiblio.dacSQL("gest_nomencla", "Coalesce(k_tva, 0)", "COD=" + myBiblio.sqlval(cod_bacsis)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String cod_gest = myBiblio.dacSQL("gest_nomencla", "cod_gest", "cod = " + myBiblio.sqlval(cod_bacsis));

        if (cod_gest.trim().isEmpty()) {
            String cod_grupa = myBiblio.dacSQL("gest_nomencla", "cod_grupa", "cod = " + myBiblio.sqlval(cod_bacsis));

            String codgestg = myBiblio.dacSQL("gest_nomencla", "cod_gest", "cod = " + myBiblio.sqlval(cod_grupa));

            if (!codgestg.trim().isEmpty()) {
                cod_gest = codgestg;
            }
        }

        if (cod_gest.trim().isEmpty()) {
            cod_gest = arSectii_cod_gest.get(sectieCurenta - 1);

            if (cod_gest.trim().contentEquals("BAR")) {

                String den_gest_ub = myBiblio.daconfig("GESTIUNE IMPLICITA BAR").trim();

                if (!den_gest_ub.trim().isEmpty()) {
                    String cod_gest_ub = myBiblio.dacSQL("gest_gestiuni", "cod_gest", " RTRIM(LTRIM(den_gest)) = " + myBiblio.sqlval(den_gest_ub));

                    if (!cod_gest_ub.trim().isEmpty()) {
                        cod_gest = cod_gest_ub;
                    }
                }
            }
        }

        if (cod_gest.trim().isEmpty()) {
            cod_gest = "BAR ";
        }

        String den_gest = myBiblio.dacSQL("gest_gestiuni", "den_gest", " cod_gest = " + myBiblio.sqlval(cod_gest));

        pozcom pozBacsis = new pozcom();
        pozBacsis.setCod(cod_bacsis);
        pozBacsis.setPoz(BigDecimal.valueOf(arPozCom.size() + 1));
        pozBacsis.setDenumire(myBiblio.dacSQL("gest_nomencla", "denumire", "COD=" + myBiblio.sqlval(cod_bacsis)));
        pozBacsis.setCantitate(BigDecimal.ONE);
        pozBacsis.setCod_gest(cod_gest);
        pozBacsis.setPu(valBacsis);
        pozBacsis.setPu_vanzare(valBacsis);
        pozBacsis.setDen_gest(den_gest);
        pozBacsis.setStare_prod("");
        pozBacsis.setK_tva(k_tva_bacsis);

        arPozCom.add(pozBacsis);
        afis_lista();
        calculTotal();
    }

    private void showIntrebareBacsisMultiplu() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Atenție!");
        builder1.setMessage("Există deja cel puțin o poziție de bacșiș pe nota de plată curentă.\nDoriți să mai adăugați încă o poziție de bacșiș?");

        builder1.setNegativeButton("Nu", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder1.setPositiveButton("Da", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        final AlertDialog dialog = builder1.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibe.vibrate(150);
                        popupBacsis.showPopup();
                        dialog.dismiss();
                    }
                });

                Button button2 = dialog.getButton(dialog.BUTTON_NEGATIVE);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibe.vibrate(150);
                        dialog.dismiss();
                    }
                });

            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    private class InsertBacsis extends BacsisPopup {
        public InsertBacsis(Context ctx, BigDecimal sumaComanda) {
            super(ctx, sumaComanda);
        }

        @Override
        public void insertBacsis(BigDecimal valoareBacsis, BigDecimal procentBacsis) {
            inserareBacsis(valoareBacsis, procentBacsis);
        }
    }
}
