package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sconsum2 extends Activity {
    private	String nr_intern ;   //nr_interncom
    private String nrMasa ;    //mesa
    private String myNr_intern_masanoua;
    private	ProgressDialog progress;

    private ArrayList<String> myNr_meseList = new ArrayList<String>();		//lista de nr. de mese
    private ArrayList<Boolean> myOcupat_meseList = new ArrayList<Boolean>();	//lista de chei - daca mese goale / ocupate

    public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();
    private String myNr_masa_transfer = "";

    private Biblio myBiblio;

//	********************************************************************
// creeaza lista de mese ne-ocupate
//	********************************************************************
    private void creeazaListaMeseGoale(final int op) {
        CharSequence[] colors = myNr_meseList.toArray(new CharSequence[myNr_meseList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selectati masa");


        builder.setItems(colors, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                switch (op) {

                    case 0:    //transfer masa

                        if (myOcupat_meseList.get(which) == false) {
                            String myCond = " nr_masa='" + myNr_meseList.get(which).substring(0,4).trim() + "' AND inchis = 0";

                            final String local_codOsp = myBiblio.dacSQL("gest_comanda", "cod_ospata", myCond);
                            final String local_nr_intern = myBiblio.dacSQL("gest_comanda", "nr_intern", myCond);

                            final int which_anterior = which;


                            if (BigDecimal.valueOf(Double.parseDouble(local_codOsp)).compareTo(Biblio.getOapplic_iduser()) != 0) {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                    builder.setTitle("Parola");
                                    View viewInflated = LayoutInflater.from(sconsum2.this).inflate(R.layout.parola_transfer, (ViewGroup) findViewById(android.R.id.content), false);
                                    final EditText editTextPass = (EditText) viewInflated.findViewById(R.id.editTextPass);
                                    final TextView textViewDenUser = (TextView) viewInflated.findViewById(R.id.textViewDenUser);
                                    textViewDenUser.setText(Biblio.myuseriList.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))));
                                    builder.setView(viewInflated);

                                    // Set up the buttons
                                    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {


                                            final String myInputPass = editTextPass.getText().toString().trim();
                                            String myDecodePass = myBiblio.decode(Biblio.mypassList.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))));
                                            boolean myPassOk = false;

                                            if (myInputPass.equalsIgnoreCase(myDecodePass)) {
                                                myPassOk = true;
                                            }

                                            if (!myPassOk && Biblio.mypassList.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))) != null) {
                                                myDecodePass = myBiblio.decode(Biblio.mypassList.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))));
                                                if (myInputPass.equalsIgnoreCase(myDecodePass)) {
                                                    myPassOk = true;
                                                }

                                            }

                                            if (!myPassOk) {
                                                Toast.makeText(sconsum2.this, "Parola gresita!", Toast.LENGTH_LONG).show();
                                            } else {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                                builder.setMessage("Confirmati efectuarea transferului?")
                                                        .setCancelable(false)
                                                        .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                                            public void onClick(final DialogInterface dialog, final int id) {

                                                                modifica_masa(myNr_meseList.get(which_anterior).substring(0,4).trim(), true, local_nr_intern);

                                                            }
                                                        })
                                                        .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                                                            public void onClick(final DialogInterface dialog, final int id) {
                                                                dialog.cancel();
                                                            }
                                                        });
                                                final AlertDialog alert = builder.create();
                                                alert.show();
                                                dialog.dismiss();
                                            }
                                        }
                                    });

                                    builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                                    builder.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                builder.setMessage("Confirmati efectuarea transferului?")
                                        .setCancelable(false)
                                        .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {

                                                modifica_masa(myNr_meseList.get(which_anterior).substring(0,4).trim(), true, local_nr_intern);

                                            }
                                        })
                                        .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.cancel();
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        } else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                            builder.setMessage("Confirmati efectuarea transferului?")
                                    .setCancelable(false)
                                    .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {

                                            modifica_masa(myNr_meseList.get(which), false, "");
                                        }
                                    })
                                    .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }

                        break;

                    case 1:
                        myNr_masa_transfer = myNr_meseList.get(which);

                        if (myOcupat_meseList.get(which) == false) {
                            String myCond = " nr_masa='" +  myNr_meseList.get(which).substring(0,4).trim() + "' AND inchis = 0";

                            final String local_codOsp = myBiblio.dacSQL("gest_comanda", "cod_ospata", myCond);
                            myBiblio.dacSQL("gest_comanda", "nr_intern", myCond);

                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                builder.setTitle("Parola");
                                View viewInflated = LayoutInflater.from(sconsum2.this).inflate(R.layout.parola_transfer, (ViewGroup) findViewById(android.R.id.content), false);
                                final EditText editTextPass = (EditText) viewInflated.findViewById(R.id.editTextPass);
                                final TextView textViewDenUser = (TextView) viewInflated.findViewById(R.id.textViewDenUser);
                                textViewDenUser.setText(Biblio.myuseriList.get((Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(local_codOsp))))));
                                builder.setView(viewInflated);

                                // Set up the buttons
                                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String myInputPass = editTextPass.getText().toString().trim();
                                        String myDecodePass = myBiblio.decode(Biblio.mypassList.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))));
                                        boolean myPassOk = false;

                                        if (myInputPass.equalsIgnoreCase(myDecodePass)) {
                                            myPassOk = true;
                                        }

                                        if (!myPassOk && Biblio.mypassList.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))) != null) {
                                            myDecodePass = myBiblio.decode(Biblio.mypassList.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))));
                                            if (myInputPass.equalsIgnoreCase(myDecodePass)) {
                                                myPassOk = true;
                                            }
                                        }
                                        if (!myPassOk) {
                                            Toast.makeText(sconsum2.this, "Parola gresita!", Toast.LENGTH_LONG).show();
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                            builder.setMessage("Confirmati efectuarea transferului?")
                                                    .setCancelable(false)
                                                    .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            insereazaComandaNoua();
                                                        }
                                                    })
                                                    .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            final AlertDialog alert = builder.create();
                                            alert.show();
                                            dialog.dismiss();
                                        }
                                    }
                                });

                                builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                                builder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                            builder.setMessage("Confirmati efectuarea transferului?")
                                    .setCancelable(false)
                                    .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            insereazaComandaNoua();
                                        }
                                    })
                                    .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                        break;

                }
            }
        });
        builder.show();
    }

    //	********************************************************************
//
//  Modifica masa :  ocupata ; nr_intern
//	********************************************************************

    private void modifica_masa(String nNr_masa, boolean ocupata, String nNr_intern) { //ocupata ; nr_intern
        String guerryString;
        if (ocupata == false) {
            guerryString = "UPDATE gest_comanda SET nr_masa ='" + nNr_masa + "' " + "WHERE nr_intern = '" + nr_intern + "'";
            String result = myBiblio.daHTTP_SQL(guerryString);

            if (result == null) {
                mesaj("");
            } else {
                myBiblio.scrieJurnal("Transfer comanda: de pe masa " + nrMasa + " pe masa libera " + nNr_masa + " , Masa " + nrMasa + " , " + Biblio.getOapplic_username());

                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        } else {

            guerryString = "UPDATE gest_esalon SET nr_intern ='" + nNr_intern + "' " + "WHERE nr_intern = '" + nr_intern + "' ;" +
                            "DELETE FROM gest_comanda WHERE nr_intern='" + nr_intern + "';";

            String result = myBiblio.daHTTP_SQL(guerryString);

            if (result == null) {
                mesaj("");
            } else {
                myBiblio.scrieJurnal("Transfer comanda: de pe " + nrMasa + " pe masa ocupata " + nNr_masa + " , Masa " + nrMasa + " , " + Biblio.getOapplic_username());
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        }
    }


    private void insereazaComandaPatita() { //platita la ldataoras / comanda noua (se sterge pozitia din cea veche)
        myNr_intern_masanoua = myBiblio.da_urmat(this);
        if (myNr_intern_masanoua.contentEquals("")) {
            return;
        }

        Date datacom = null;
        Time ttimecom = null;

        //ldataoras
        String myQuerryDatacom = " SELECT getdate() AS mytime ";

        try {

            String s = myBiblio.daHTTP_SQL(myQuerryDatacom);

            if (s == null) {

                progress.dismiss();
                return;
            }

            JSONObject reader = new JSONObject(s);
            JSONArray dataArray = reader.getJSONArray("recordset");

            //luam valoric calculate
            String data = dataArray.getJSONObject(0).getString("mytime");

            //setam data
            datacom = Date.valueOf(data.substring(0, 10));

            //setam time
            String time = data.substring(11, 19);
            ttimecom = Time.valueOf(time);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String myQuerryInsert = "INSERT INTO gest_comanda (tip_docum, nr_intern, data, ora, nr_masa, " +
                "cod_ospata, id_aplicat, inchis) " +
                "VALUES ('COM','" + myNr_intern_masanoua + "', " + "'" + datacom.toString() + "', " + "'" + ttimecom.toString() + "', '"
                + nrMasa + "', " + Biblio.getOapplic_iduser() + ", 'AN', 1" + ")";

        String s = myBiblio.daHTTP_SQL(myQuerryInsert);

        if (s == null) {
            progress.dismiss();
            return;
        }

        String myQuerrymodificCodComanda = "";
        for ( int i = 0; i < Biblio.copyArPozCom.size() ; i++) {

//platite pozitiile atribuite noii comenzi
            if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO) > 0) {

//trec pozitia in comanda noua
                if (Biblio.copyArPozCom.get(i).getCantitate().compareTo(Biblio.copyArPozCom.get(i).getCantitatePlatita()) == 0) {
                    myQuerrymodificCodComanda += "UPDATE gest_esalon SET nr_intern = '" +
                            myNr_intern_masanoua + "' WHERE nr_intern='" + nr_intern + "' AND cod='"
                            + Biblio.copyArPozCom.get(i).getCod() + "' ";
                } else {
                    final BigDecimal mySuma = Biblio.copyArPozCom.get(i).getCantitatePlatita().multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                    final BigDecimal mySumaramasa = (Biblio.copyArPozCom.get(i).getCantitate().subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita())).multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);

                    myQuerrymodificCodComanda += "INSERT INTO gest_esalon  (nr_intern, cod, cod_gest, cantitate, suma,  pu_vanzare, nr_intpoz, stare_prod, obspoz, poz) " +
                            " VALUES ('" + myNr_intern_masanoua + "', '" + sconsum2.arPozCom.get(i).getCod() + "', '" + sconsum2.arPozCom.get(i).getCod_gest() + "', " +
                            Biblio.copyArPozCom.get(i).getCantitatePlatita() + ", " + mySuma + ", " + Biblio.copyArPozCom.get(i).getPu_vanzare() + ", '" + myBiblio.da_urmat(this) + "', '" +
                            Biblio.copyArPozCom.get(i).getStare_prod() + "', 'PREPARARE:" + Biblio.copyArPozCom.get(i).getPreparare().trim() + "',  " + " 1); " +
                            "UPDATE gest_esalon SET cantitate = " + Biblio.copyArPozCom.get(i).getCantitate().subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita()) +
                            ", suma="+mySumaramasa+" WHERE nr_intern='" + nr_intern + "' AND cod='" + Biblio.copyArPozCom.get(i).getCod() + "'; ";
                }

            }

        }

//executa querry

        String result = myBiblio.daHTTP_SQL(myQuerrymodificCodComanda);

        if (result == null) {
            mesaj("");
        }
    }

}
