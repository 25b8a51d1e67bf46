package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.example.mobilewaitersl.generics.popups.BacsisPopup;
import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sconsum2 extends Activity {
    public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();
    private ProgressDialog PDiag, progress;

    private Biblio myBiblio;
    private DBManager dbManager;
    private ListView myList;
    private GridView grdNome;
    private Vibrator vibe;

    private LinearLayout layAdaug;
    private EditText txtCantitate, txtCaut;
    private LinearLayout top_caut_bar;

    private Button cmd1, cmd2, cmd3, cmd4, cmd5, cmd6,
            cmdPlus, cmdMinus, cmdJumate, cmdBon,
            cmdProdus, cmdRenunt, cmdSterg, cmdBacsis, cmdNota,
            cmdF1, cmdF2, cmdF3,
            cmdCaut, cmdAltele, cmdPreparare;

    private String nr_intern, nrMasa, tipMasa;
    private String nrPlan;

    private BigDecimal sCantitate = BigDecimal.ZERO;

    private int tipMasaCodific, positionGlobal;

    private ArrayList<String> myNomeDen = new ArrayList<String>();
    private ArrayList<String> myNomeCod = new ArrayList<String>();
    private ArrayList<String> myNomeUm = new ArrayList<String>();
    private ArrayList<Integer> myNomeKtva = new ArrayList<Integer>();
    private ArrayList<Byte> myNome_reteta_var = new ArrayList<Byte>();
    private ArrayList<BigDecimal> myPu = new ArrayList<BigDecimal>();
    private ArrayList<BigDecimal> myPu_vanzare = new ArrayList<BigDecimal>();
    private ArrayList<Byte> myNomeCanta = new ArrayList<Byte>();
    private ArrayList<Byte> myNomeNefract = new ArrayList<Byte>();

    private ArrayList<String> arSectii = new ArrayList<String>();
    private boolean e_grupa = true;
    private pozcom rNewPozCom = new pozcom();

    private int pozSelectat = -1;

    private String SELCLIENT = "", ID_PLATA = "";

    String cod_bacsis = "BACSI";
    private class InsertBacsis extends BacsisPopup
    {
		public InsertBacsis (Context ctx, BigDecimal sumaComanda)
		{
			super(ctx, sumaComanda);
		}
		@Override
		public void insertBacsis (BigDecimal valoareBacsis, BigDecimal procentBacsis)
		{
			inserareBacsis(valoareBacsis, procentBacsis);
		}
	}
    InsertBacsis popupBacsis;

    private boolean cauta = false;
    private Boolean laPachet = false;
    private String butonLaPachetDoarPePlanurile = "";
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sconsum2);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        PDiag = ProgressDialog.show(this, "Asteptati", "Se incarca ...", true);

        dbManager = new DBManager(this);
        dbManager.open();

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        nrPlan = extras != null ? extras.getString("NR_PLAN") : null;

        nr_intern = extras != null ? extras.getString("NR_INTERN") : null;
        myList = findViewById(R.id.lstConsum);
        arPozCom = MobileWaiterSL.getArPozCom();

        vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pozSelectat = arPozCom.size() - position - 1;
                if (arPozCom.get(pozSelectat).isRetetaVar())
                {
                    if (arPozCom.get(pozSelectat).getStare_prod() != null && !arPozCom.get(pozSelectat).getStare_prod().trim().equalsIgnoreCase(""))
                    {
                        String result, myQuerry;
                        ArrayList<String> localListDen = new ArrayList<>();
                        myQuerry = "SELECT n.denumire FROM gest_nomencla n, gest_retet_v r WHERE n.cod = r.cod_ing" +
                                " AND r.nr_intern = '" + nr_intern + "'" +
                                " AND r.nr_intpoz ='" + arPozCom.get(pozSelectat).getNr_intpoz() + "' ";
                        result = myBiblio.daHTTP_SQL(myQuerry);
                        if (result == null) {
                            mesaj("");
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray array = jsonObject.getJSONArray("recordset");
                            for (int i1 = 0; i1 < array.length(); i1++) {
                                localListDen.add(array.getJSONObject(i1).getString("denumire").trim());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                        builder.setTitle("Produsele selectate");
                        CharSequence cs[] = localListDen.toArray(new CharSequence[localListDen.size()]);

                        builder.setItems(cs, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog,int which)
                            {
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                        builder.setMessage("Reveniti la reteta variabila?")
                                .setCancelable(false)
                                .setPositiveButton("Da",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Biblio.temporaryList = myBiblio.clone(arPozCom.get(pozSelectat).produseRetetaList);
                                                final Intent intentRet = new Intent(sconsum2.this, sconsum_retv.class);
                                                intentRet.putExtra("cod_produs", arPozCom.get(pozSelectat).getCod());
                                                startActivityForResult(intentRet, 4);
                                            }
                                        })
                                .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

                if (arPozCom.get(pozSelectat).getStare_prod().isEmpty()) {
                    cmdSterg.setVisibility(View.VISIBLE);
                    cmdPreparare.setVisibility(View.VISIBLE);
                } else {
                    cmdSterg.setVisibility(View.VISIBLE);
                }
            }
        });

        cmdSterg = findViewById(R.id.cmdSterg);
        cmdSterg.setVisibility(View.GONE);
        cmdSterg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                veri_sterg_poz();
            }
        });

        myBiblio = new Biblio(this);
        grdNome = findViewById(R.id.grdNome);
        grdNome.setNumColumns(3);

        nrMasa = myBiblio.dacSQL("gest_comanda", "nr_masa", "nr_intern='" + nr_intern + "'").trim();
        tipMasa = myBiblio.dacSQL("gest_masa", "tip", "numar='" + nrMasa + "'").trim();
        SELCLIENT = myBiblio.dacSQL("gest_masa", "selclient","numar='" + nrMasa + "'").trim();
        ID_PLATA = myBiblio.dacSQL("gest_masa", "idplata","numar='" + nrMasa + "'").trim();

        afis_lista();

        if (tipMasa.equalsIgnoreCase("N"))
            tipMasaCodific = 1;
        if (tipMasa.equalsIgnoreCase("R"))
            tipMasaCodific = 2;
        if (tipMasa.equalsIgnoreCase("M"))
            tipMasaCodific = 3;
        if (tipMasa.equalsIgnoreCase("P"))
            tipMasaCodific = 4;
        if (tipMasa.equalsIgnoreCase("F"))
            tipMasaCodific = 5;
        if (tipMasa.equalsIgnoreCase("T"))
            tipMasaCodific = 6;

        txtCaut = findViewById(R.id.txtCaut);
        top_caut_bar = findViewById(R.id.top_caut_bar);
        layAdaug = findViewById(R.id.layAdaug);
        txtCantitate = findViewById(R.id.txtCantitate);

        txtCantitate.setText("1");

        arPozCom = MobileWaiterSL.getArPozCom();
        setTitle("Total: " + calculTotal().toString() + " lei (masa " + nrMasa + " - " + Biblio.getOapplic_username().trim() + ")");
        butonLaPachetDoarPePlanurile = myBiblio.daconfig("BUTON LA PACHET DOAR PE PLANURILE");
        myBiblio.daconfig("BONURI IN ASTEPTARE").equalsIgnoreCase("ON");


        /*Adaugare butoane pentru sectii*/
        cmd1 = findViewById(R.id.cmd1);
        cmd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                get_grupe(1);
            }
        });

        cmd2 = findViewById(R.id.cmd2);
        cmd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                get_grupe(2);
            }
        });

        cmd3 = findViewById(R.id.cmd3);
        cmd3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                get_grupe(3);
            }
        });

        cmd4 = findViewById(R.id.cmd4);
        cmd4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                get_grupe(4);
            }
        });

        cmd5 = findViewById(R.id.cmd5);
        cmd5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                get_grupe(5);
            }
        });

        cmd6 = findViewById(R.id.cmd6);
        cmd6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                get_grupe(6);
            }
        });

        cmdCaut = findViewById(R.id.cmdCaut);
        if (myBiblio.daconfig("BUTON CAUTARE").equalsIgnoreCase("ON"))
            cmdCaut.setVisibility(View.VISIBLE);
        cmdCaut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                vibe.vibrate(100);
                if (!cauta) {
                    vibe.vibrate(100);
                    set_cmd_color(99);
                    cmdCaut.setText("Caut");
                    String myStrCaut = txtCaut.getText().toString();
                    if (!myStrCaut.isEmpty()) {
                        get_produse("", myStrCaut);
                        txtCaut.setText("");
                    }
                    cauta = true;
                } else {
                    set_cmd_color(99);
                    cmdAltele.setText("...");
                    String myStrCaut = txtCaut.getText().toString();
                    if (!myStrCaut.isEmpty()) {
                        get_produse("", myStrCaut);
                        txtCaut.setText("");
                    }
                    top_caut_bar.setVisibility(View.GONE);
                    cmdCaut.setTextColor(Color.WHITE);
                    cauta = false;
                }
            }
        });

        cmdAltele = findViewById(R.id.cmdAltele);
        cmdAltele.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                vibe.vibrate(100);

                if (!cauta) {
                    final ArrayList<String> optiuniPress = new ArrayList<>();
                    if (myBiblio.daconfig("BUTON CAUTARE").equalsIgnoreCase("ON"))
                        optiuniPress.add(("Cautare produse"));
                    if (myBiblio.daconfig("DISCOUNT NOTA PLATA").equalsIgnoreCase("ON"))
                        optiuniPress.add(("Discount"));

                    List<String> planuri_fara_transferuri = Arrays.asList(myBiblio.daconfig("PLANURI FARA TRANSFERURI").split("\\s*,\\s*"));
                    if (!planuri_fara_transferuri.contains(nrPlan)) {
                        optiuniPress.add(("Modificare masa"));
                        optiuniPress.add(("Transfer partial"));
                    }

                    if (!myBiblio.daconfig("PLATA PARTIALA MOBIL").equalsIgnoreCase("OFF") && !myBiblio.daconfig("BUTON NOTA PLATA MOBIL").equalsIgnoreCase("OFF"))
                        optiuniPress.add("Plata partiala directa");
                    if (myBiblio.daconfig("NOTA PROFORMA MOBIL").equalsIgnoreCase("ON"))
                        optiuniPress.add(("Nota plată proformă"));

                    final String myLstConfig2[] = optiuniPress.toArray(new String[0]);
                    AlertDialog.Builder myBuilder = new AlertDialog.Builder(sconsum2.this);
                    myBuilder.setTitle("Selectati optiunea");
                    myBuilder.setItems(myLstConfig2, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            switch (myLstConfig2[which]) {
                                // Deschide fereastra de discount pentru comanda generala.
                                case "Discount":
                                    vibe.vibrate(100);
                                    discount();
                                    break;
                                // Deschide fereastra de modificare masa (transfer).
                                case "Modificare masa":
                                    vibe.vibrate(100);
                                    if (toateProduseleSuntBonate())
                                        get_mese(0);
                                    else {
                                        MessageDisplayer.displayMessage(sconsum2.this, "Atentie!",
                                                "Există produse care nu au fost bonate" +
                                                        "\nEmiteți bonul de secție și reveniți la această operație. (Buton \"Bon sectii\")", "OK");
                                    }
                                    break;
                                // Deschide fereastra de transfer partial pentru comanda generala.
                                case "Transfer partial":
                                    vibe.vibrate(100);
                                    if (toateProduseleSuntBonate()) {
                                        if (arPozCom.size() >= 1) {
                                            if (!(arPozCom.size() <= 1 && arPozCom.get(0).getCantitate().compareTo(BigDecimal.ONE) <= 0))
                                                transfer_partial();
                                            else {
                                                Toast.makeText(sconsum2.this, "Nu puteti efectua transfer partial! " +
                                                        "\nAlegeti optiunea de modificare a mesei!", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        MessageDisplayer.displayMessage(sconsum2.this, "Atentie!",
                                                "Există produse care nu au fost bonate" +
                                                        "\nEmiteți bonul de secție și reveniți la această operație. (Buton \"Bon sectii\")", "OK");
                                    }
                                    break;
                                // Deschide fereastra de plata partiala pentru comanda generala.
                                case "Plata partiala directa":
                                    vibe.vibrate(100);
                                    if (toateProduseleSuntBonate()) {
                                        if (laPachet)
                                        {
                                            Toast.makeText(sconsum2.this, "Nu puteti face plata partiala la pachet!\nTransferati produsele pe o masa libera!", Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            if (arPozCom.size() >= 1) {
                                                if (!(arPozCom.size() <= 1 && arPozCom.get(0).getCantitate().compareTo(BigDecimal.ONE) <= 0))
                                                    plata_partiala();
                                                else {
                                                    Toast.makeText(sconsum2.this, "Nu puteti efectua plata partiala! " +
                                                            "\nAlegeti optiunea nota plata!", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    } else {
                                        MessageDisplayer.displayMessage(sconsum2.this, "Atentie!",
                                                "Există produse care nu au fost bonate" +
                                                        "\nEmiteți bonul de secție și reveniți la această operație. (Buton \"Bon sectii\")", "OK");
                                    }
                                    break;
                                // Deschide fereastra de listare proformă pentru comanda generală.
                                case "Nota plată proformă":
                                    vibe.vibrate(100);
                                    if (myBiblio.testConxiuneAPI()) {
                                        list_bon(true);
                                    } else {
                                        MessageDisplayer.displayMessage(sconsum2.this, "Atentie!",
                                                "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                                    }
                                    break;
                                // Optiunea de cautare produse din meniu
                                case "Cautare produse":
                                    vibe.vibrate(100);
                                    set_cmd_color(99);
                                    cmdAltele.setText("Caut");
                                    String myStrCaut = txtCaut.getText().toString();
                                    if (!myStrCaut.isEmpty()) {
                                        get_produse("", myStrCaut);
                                        txtCaut.setText("");
                                    }
                                    cauta = true;
                                    // Se ridica tastatura:
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(txtCaut, InputMethodManager.SHOW_IMPLICIT);
                                    break;
                            }
                        }
                    });
                    myBuilder.show();
                } else {
                    set_cmd_color(99);
                    cmdAltele.setText("...");
                    String myStrCaut = txtCaut.getText().toString();
                    if (!myStrCaut.isEmpty()) {
                        get_produse("", myStrCaut);
                        txtCaut.setText("");
                    }
                    top_caut_bar.setVisibility(View.GONE);
                    cmdAltele.setTextColor(Color.WHITE);
                    cauta = false;
                }
            }
        });

        /*Izvoreste-se atunci cand se apasa pe un nume*/
        grdNome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (myBiblio.testConxiuneAPI()) {
                    boolean ok = false;
                    vibe.vibrate(100);
                    progress = ProgressDialog.show(sconsum2.this, "Asteptati", "Preluare date...", true);
                    long l = view.getId();
                    if (e_grupa) {
                        ok = get_produse(myNomeCod.get(position), "");
                        progress.dismiss();
                    } else {
                        if (myNome_reteta_var.get(position) == 1) {
                            final Intent intentRet = new Intent(sconsum2.this, sconsum_retv.class);
                            intentRet.putExtra("cod_produs", myNomeCod.get(position));
                            startActivityForResult(intentRet, 4);
                        }

                        if (txtCantitate.getText().toString().equalsIgnoreCase(""))
                            txtCantitate.setText("1");

                        positionGlobal = position;
                        rNewPozCom.setK_tva(myNomeKtva.get(position));
                        rNewPozCom.setUm(myNomeUm.get(position));
                        rNewPozCom.setDenumire(myNomeDen.get(position));
                        rNewPozCom.setCod(myNomeCod.get(position));
                        rNewPozCom.setPu(myPu.get(position));
                        rNewPozCom.setPu_vanzare(myPu_vanzare.get(position));
                        rNewPozCom.setRetetaVar(myNome_reteta_var.get(position) == 1);

                        if (myNomeCanta.get(position) == 0) {
                            sCantitate = Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA);
                            if (myNomeNefract.get(position) == 1) {
                                if (sCantitate.subtract(BigDecimal.valueOf(sCantitate.intValue())).compareTo(BigDecimal.ZERO) == 0) {
                                    rNewPozCom.setCantitate(sCantitate);
                                    txtCantitate.setText(String.valueOf(sCantitate));
                                    Adaug_Produs(position);
                                } else {
                                    Toast.makeText(getApplicationContext(), "Produsul selectat este nefractional!\nIntroduceti o cantitate intreaga! ", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                rNewPozCom.setCantitate(sCantitate);
                                txtCantitate.setText(String.valueOf(sCantitate));
                                Adaug_Produs(position);
                            }
                        } else {
                            dialogTextInput();
                        }

                        progress.dismiss();
                    }
                    if (ok)
                    {
                        layAdaug.setVisibility(View.VISIBLE);
                    }
                } else {
                    MessageDisplayer.displayMessage(sconsum2.this, "Atentie!",
                            "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

        cmdPlus = findViewById(R.id.cmdPlus);
        cmdPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (txtCantitate.getText().toString().equalsIgnoreCase(""))
                    txtCantitate.setText("0");
                rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
                sCantitate = rNewPozCom.getCantitate();
                sCantitate = sCantitate.add(BigDecimal.ONE);
                rNewPozCom.setCantitate(sCantitate);
                txtCantitate.setText(String.valueOf(sCantitate));
            }
        });

        cmdMinus = findViewById(R.id.cmdMinus);
        cmdMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (txtCantitate.getText().toString().equalsIgnoreCase(""))
                    txtCantitate.setText("0");
                rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
                sCantitate = rNewPozCom.getCantitate();
                sCantitate = sCantitate.add(BigDecimal.ONE.negate());
                rNewPozCom.setCantitate(sCantitate);
                txtCantitate.setText(String.valueOf(sCantitate));
            }
        });

        cmdJumate = findViewById(R.id.cmdJumate);
        cmdJumate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                txtCantitate.setText("0.5");
                rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
                sCantitate = rNewPozCom.getCantitate();
            }
        });

        cmdBon = findViewById(R.id.cmdBon);

        cmdBon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                vibe.vibrate(100);
                if (myBiblio.testConxiuneAPI()) {
                    progress = ProgressDialog.show(sconsum2.this, "Asteptati", "Preluare date...", true);
                    list_bon(false);
                } else {
                    MessageDisplayer.displayMessage(sconsum2.this, "Atentie!",
                            "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

        if (myBiblio.daconfig("BUTON BON SECTII MOBIL").contentEquals("OFF")) {
            cmdBon.setEnabled(false);
        }

        cmdProdus = (Button)findViewById(R.id.cmdProdus);

        cmdPreparare = (Button)findViewById(R.id.cmdPreparare);
        cmdPreparare.setVisibility(View.GONE);
        cmdPreparare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibe.vibrate(100);
                insertPreparare();
            }
        });

        cmdRenunt = findViewById(R.id.cmdRenunt);
        if (Biblio.TVA_REDUS && (butonLaPachetDoarPePlanurile.contentEquals("") ||
                butonLaPachetDoarPePlanurile.contains(nrPlan))) {
            cmdRenunt.setText("Pachet");
            cmdRenunt.setTextColor(Color.WHITE);
        }
        cmdRenunt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                vibe.vibrate(100);
                if (Biblio.TVA_REDUS && (butonLaPachetDoarPePlanurile.contentEquals("") ||
                        butonLaPachetDoarPePlanurile.contains(nrPlan))) {
                    boolean amDiscount = false;
                    for (int i = 0; i < arPozCom.size(); i++) {
                        if (arPozCom.get(i).getCod().substring(0, 4).equalsIgnoreCase("DISC")) {
                            amDiscount = true;
                            break;
                        }
                    }
                    if (!amDiscount) {
                        if (!laPachet) {
                            cmdRenunt.setTextColor(Color.GREEN);
                            laPachet = true;
                            pune9Tva();
                        } else {
                            cmdRenunt.setTextColor(Color.WHITE);
                            laPachet = false;
                            pune5Tva();
                        }
                    } else
                        Toast.makeText(sconsum2.this, "Stergeti discountul si acordati-l dupa selectarea acestei optiuni!", Toast.LENGTH_LONG).show();
                } else
                    myRenunt();
            }
        });

        cmdBacsis = (Button)findViewById(R.id.cmdBacsis);
        if (myBiblio.daconfig("BUTON BACSIS").contentEquals("OFF") ||
                Biblio.tryCastBoolean(myBiblio.dacSQL("gest_nomencla", "inactiv", "cod = " + Biblio.sqlval(cod_bacsis))))
            cmdBacsis.setVisibility(View.GONE);
        cmdBacsis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                vibe.vibrate(100);

                BigDecimal mySuma = BigDecimal.ZERO;
                for (int i = arPozCom.size() - 1; i >= 0; i--) {
                    mySuma = mySuma.add(arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP));
                }

                popupBacsis = new InsertBacsis(sconsum2.this, mySuma);

                boolean existaBacsis = false;
                for (int i = 0; i < arPozCom.size(); i++) {
                    if (arPozCom.get(i).getCod().contentEquals(cod_bacsis)) {
                        existaBacsis = true;
                        break;
                    }
                }

                if (!existaBacsis)
                    popupBacsis.showPopup();
                else
                    showIntrebareBacsisMultiplu();
            }
        });

        cmdNota = findViewById(R.id.cmdNota);
        if (myBiblio.daconfig("BUTON NOTA PLATA MOBIL").contentEquals("OFF")) {
            cmdNota.setVisibility(View.GONE);
        }
        cmdNota.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if(myBiblio.testConxiuneAPI()) {
                    if(myBiblio.daconfig("NOTA DE PLATA MOBIL CU CONFIRMARE").equals("ON")) {
                        showDaNuDialog("Doriti listarea notei de plata?");
                    }
                    else {
                        cmdNotaAction();
                    }
                }
                else {
                    MessageDisplayer.displayMessage(sconsum2.this, "Atentie!",
                            "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

		cmdF1 = findViewById(R.id.cmdF1);
		cmdF1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				adaug_fel(1);
			}
		});

		cmdF2 = findViewById(R.id.cmdF2);
		cmdF2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				adaug_fel(2);
			}
		});
		
		cmdF3 = findViewById(R.id.cmdF3);
		cmdF3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				adaug_fel(3);
			}
		});


        get_sectii();
        if (arSectii.size() >= 1)
            cmd1.setText(arSectii.get(0));
        else
            cmd1.setVisibility(View.GONE);
        if (arSectii.size() >= 2)
            cmd2.setText(arSectii.get(1));
        else
            cmd2.setVisibility(View.GONE);
        if (arSectii.size() >= 3)
            cmd3.setText(arSectii.get(2));
        else
            cmd3.setVisibility(View.GONE);
        if (arSectii.size() >= 4)
            cmd4.setText(arSectii.get(3));
        else
            cmd4.setVisibility(View.GONE);
        if (arSectii.size() >= 5)
            cmd5.setText(arSectii.get(4));
        else
            cmd5.setVisibility(View.GONE);
        if (arSectii.size() >= 6)
            cmd6.setText(arSectii.get(5));
        else
            cmd6.setVisibility(View.GONE);

        if(myBiblio.dacSQL("gest_comanda", "la_pachet", "nr_intern='" + nr_intern + "'").compareToIgnoreCase("true") == 0)
        {
            laPachet = true;
            cmdRenunt.setTextColor(Color.GREEN);
        }

        get_grupe(1);
        PDiag.dismiss();
    }
}
