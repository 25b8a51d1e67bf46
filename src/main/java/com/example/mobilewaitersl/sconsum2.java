/*
 * Runs the order-entry screen for one table's open order. It loads sections, product groups and
 * products from the server, builds the order's lines in the shared static arPozCom, and writes
 * them to the server tables gest_esalon and gest_comanda. Every server call goes through
 * myBiblio.daHTTP_SQL, which takes an SQL string and returns JSON holding a recordset array; a
 * null result is reported through mesaj("") as a lost connection. Lines with an empty stare_prod
 * exist only on the device until act_pozi_esalon inserts them, and list_bon and myNotaPlataFin
 * both call it. Transfers, discounts, tips and storno lines all go through the same list, and the
 * exit paths end in the overridden finish, which unlocks the table and keeps the screen open if
 * that call fails.
 */
package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilewaitersl.generics.popups.BacsisPopup;
import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every setResult call in this activity passes RESULT_CANCELED, so the calling screen cannot tell
 * a billed order from a cancelled one by the result code.
 */
public class sconsum2 extends Activity
{

	
	/**
	 * Holds the current order's lines, oldest first. onCreate reassigns it to the list returned by
	 * MobileWaiterSL.getArPozCom. transfer_partial and plata_partiala assign this same list object
	 * to Biblio.copyArPozCom, so the partial-payment and transfer steps read the same pozcom
	 * instances. Because the field is static, it outlives this activity instance, which is why
	 * every exit path clears it explicitly.
	 */
	public static ArrayList<pozcom> arPozCom=new ArrayList<pozcom>();

	// Tip popup that hands the entered tip back to the activity
	private class InsertBacsis extends BacsisPopup {
		public InsertBacsis(Context context, BigDecimal sumaCmd) {
			super(context, sumaCmd);
		}
		/**
		 * Forwards the tip entered in the popup to inserareBacsis, which appends it to arPozCom as
		 * a new unsent line.
		 */
		public void insertBacsis(BigDecimal valBacsis, BigDecimal procentBacsis) {
			inserareBacsis(valBacsis, procentBacsis);
		}
	}
    /**
     * Holds the text typed in the preparation dialog between insertPreparare and insertModPrep,
     * which copies it onto the line at pozSelectat.
     */
    private String m_Preparare = "";
	
    /**
     * Working quantity. It is parsed from txtCantitate or from the quantity dialog, and the plus,
     * minus and half buttons write it back into rNewPozCom and the text box.
     */
    private BigDecimal sCantitate=BigDecimal.ZERO;
    /**
     * Display rows built by afis_lista, newest line first, so row r corresponds to arPozCom index
     * size - r - 1.
     */
    private ArrayList<String> myListCons=new ArrayList<String>();
    /**
     * The myNome* lists, myPu and myPu_vanzare are parallel: index i in each of them describes the
     * i-th cell of grdNome. The grid click reads them all by the tapped position, so they must
     * always be cleared and refilled together. get_produse refills every one of them; get_grupe
     * refills only the name, code, unit and price lists that group cells need.
     */
    private ArrayList<String> myNomeList=new ArrayList<String>();
    private ArrayList<String> myNomeDen=new ArrayList<String>();
    private ArrayList<String> myNomeCod=new ArrayList<String>();
    private ArrayList<String> myNomeUm=new ArrayList<String>();
    /**
     * k_tva of each product cell. Adaug_Produs copies it onto the line, and act_pozi_esalon writes
     * it to k_tva_poz.
     */
    private ArrayList<Integer> myNomeKtva=new ArrayList<Integer>();
    /**
     * 1 when the product's reteta_var flag is set. Tapping such a product opens sconsum_retv to
     * choose its ingredients.
     */
    private ArrayList<Byte> myNome_reteta_var=new ArrayList<Byte>();
    private ArrayList<BigDecimal> myPu=new ArrayList<BigDecimal>();
    /**
     * Reference price per cell, taken from the pu_refer column. It becomes pu_vanzare of the line,
     * while myPu supplies the charged pu.
     */
    private ArrayList<BigDecimal> myPu_vanzare=new ArrayList<BigDecimal>();
    /**
     * Colour value per product cell, parsed as an int and passed only to gridAdapter_produs.
     */
    private ArrayList<Integer> myNomeCuloare=new ArrayList<Integer>();
    /**
     * 1 when the product is flagged cantaribil. The quantity is then asked for in dialogTextInput
     * instead of being taken from txtCantitate.
     */
    private ArrayList<Byte> myNomeCanta=new ArrayList<Byte>();
    /**
     * 1 when the product is flagged nefract. Only whole quantities are accepted for it: 3 passes,
     * 2.5 is refused.
     */
    private ArrayList<Byte> myNomeNefract=new ArrayList<Byte>();

	/**
	 * Progress dialog reused for the first load, the discount checks, the discount insert and the
	 * discount delete. Each new show replaces the reference, so only the latest dialog can be
	 * dismissed through it.
	 */
	private ProgressDialog PDiag;

    /**
     * Local store used only by the discount flow. discount() fills it with one row per
     * discountable line, addDiscount reads the sums grouped by k_tva and cod_gest, and cancelling
     * the discount dialog empties it.
     */
    private DBManager dbManager;
	private Button cmd1;
	private Button cmd3;
	private Button cmd2;
	private Button cmd4;
	private Button cmd5;
	private Button cmd6;

	private GridView grdNome;
	private ListView myList;
	private ArrayAdapter<String> listAdapter;
	/**
	 * Section names shown on cmd1..cmd6. arSectii_cod_grupe and arSectii_cod_gest are filled in
	 * the same order, so button n uses index n - 1 in all three lists.
	 */
	private ArrayList<String> arSectii=new ArrayList<String>();
	/**
	 * 1-based number of the section currently open. inserareBacsis uses it to pick a fallback
	 * cod_gest.
	 */
	private int sectieCurenta=1;
	/**
	 * Key of the open order row in gest_comanda. All of the order's rows in gest_esalon and
	 * gest_retet_v carry the same value.
	 */
	private String nr_intern;

	/**
	 * Table number read from the order. It is used in titles, journal lines, the table unlock in
	 * finish, and to exclude this table from the transfer list.
	 */
	private String nrMasa;
	private String nrPlan;
	private String tipMasa;
	/**
	 * Set from tipMasa in onCreate: N=1, R=2, M=3, P=4, F=5, T=6, and it stays 0 for any other
	 * letter. get_produse has price queries only for 1 to 5, so 6 and 0 both use its default
	 * query.
	 */
	private int tipMasaCodific;

	private Button cmdRenunt;
	private LinearLayout top_caut_bar;
	private EditText txtCaut;
	private Button cmdCaut;
	private Button cmdNota;
	
	private Biblio myBiblio;
	/**
	 * Grid position saved before the quantity dialog opens, so the dialog's Accept callback can
	 * still add the right product after the tap handler has returned.
	 */
	private int positionGlobal;

	private ProgressDialog progress;
	private LinearLayout layAdaug;
	private ArrayList<String> arSectii_cod_grupe=new ArrayList<String>();
	private ArrayList<String> arSectii_cod_gest=new ArrayList<String>();
	/**
	 * True while the grid shows groups, so the next tap loads that group's products. get_produse
	 * sets it to false, and the next tap then adds a product.
	 */
	private boolean e_grupa=true;
	/**
	 * Comma-separated group codes of the current section, copied from arSectii_cod_grupe. The name
	 * search reuses it so that results stay inside the open section.
	 */
	private String cod_produs_grupa="";
	/**
	 * Scratch line filled by grid taps and the quantity buttons. Adaug_Produs copies it into a
	 * fresh pozcom so it can be reused. reset_vars clears its name, code and preparation and sets
	 * the quantity to 1, but leaves cod_gest, pu and um as they were.
	 */
	private pozcom rNewPozCom=new pozcom();
	/**
	 * Index into arPozCom, not a list row; -1 means no line is selected. Adaug_Produs points it at
	 * the newest line, and deleting or editing a line resets it.
	 */
	private int pozSelectat=-1;
	private Button cmdPlus;
	private Button cmdMinus;
	private EditText txtCantitate;
	private Button cmdPreparare;
	private Button cmdSterg;
	/**
	 * When this is "1", a payment result without cod_parten is rejected with "Nu s-a ales
	 * clientul!" and the bill is not closed.
	 */
	private String SELCLIENT="";
	private String ID_PLATA="";
	private Button cmdJumate;
	private Button cmdBacsis;
	private Button cmdF1;
	private Button cmdF2;
	private Button cmdF3;
	/**
	 * Product code used for tip lines. cmdBacsis is hidden when that product is flagged inactive,
	 * and a second tip line needs an extra confirmation.
	 */
	String cod_bacsis="BACSI";
	private Button cmdAltele;
	private Button cmdBon;
	/**
	 * Search toggle shared by cmdCaut and cmdAltele. While false, the next tap enters search mode;
	 * while true, the next tap runs the typed search, hides the bar and resets the flag.
	 */
	private boolean cauta=false;
	/**
	 * nr_intern taken from da_urmat for the order created by a partial payment or a partial
	 * transfer to a free table. An empty value stops either operation before anything is written.
	 */
	private String myNr_intern_masanoua;
	/**
	 * Filled in parallel by get_mese: a table label, and whether that table's row came back with
	 * inchis true. true marks a table with no open order; occupied tables also carry the suffix "
	 * Ocupata" in their label.
	 */
	private ArrayList<String> myNr_meseList=new ArrayList<String>();
	private ArrayList<Boolean> myOcupat_meseList=new ArrayList<Boolean>();
	/**
	 * Label chosen for a partial transfer. It may end in "    Ocupata", so the SQL that uses it
	 * takes the first four characters and trims them.
	 */
	private String myNr_masa_transfer="";
	/**
	 * Set when PlataPartiala returns resultCode 2. myNotaPlataFin then bills a new order holding
	 * only the paid quantities, and resets the flag once it finishes.
	 */
	private Boolean isPartiala=false;
	/**
	 * Toggled by cmdRenunt and loaded from gest_comanda.la_pachet in onCreate. While true,
	 * act_pozi_esalon rewrites k_tva_poz on every line and marks the order la_pachet=1. It also
	 * blocks direct partial payment and any transfer to an occupied table.
	 */
	private Boolean laPachet=false;
	private Vibrator vibe;
	/**
	 * Config value. When it is empty, cmdRenunt acts as the Pachet toggle on every plan; otherwise
	 * it does so only when the value contains nrPlan.
	 */
	private String butonLaPachetDoarPePlanurile="";
    /**
     * Created anew on each cmdBacsis tap with the current total, and reused by
     * showIntrebareBacsisMultiplu when a tip line already exists.
     */
    InsertBacsis popupBacsis;

    /**
     * Builds the screen in a fixed order. It reads the ids from the intent, looks up the table's
     * number, type, client rule and payment id, shows the lines, wires every button, loads the
     * sections and finally opens section 1. get_sectii must run before get_grupe(1) because
     * get_grupe indexes the section lists, and PDiag stays up until that last step.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sconsum2);
        // permitAll stops StrictMode from rejecting network access on the main thread. Apart from
        // the checks in discount(), the daHTTP_SQL calls in this class run synchronously inside UI
        // callbacks and depend on this policy.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        PDiag = ProgressDialog.show(this, "Asteptati", "Se incarca ...", true);

        dbManager = new DBManager(this);
        dbManager.open();

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // nrPlan stays null when no extras were passed. get_sectii then builds its LIKE pattern
        // from the literal null, and plan-based config checks find no match.
        nrPlan = extras != null ? extras.getString("NR_PLAN") : null;

        nr_intern = extras != null ? extras.getString("NR_INTERN") : null;
        myList = findViewById(R.id.lstConsum);
        arPozCom = MobileWaiterSL.getArPozCom();

        vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // afis_lista lists lines newest first, so a row maps back to arPozCom from the
                // end. With 5 lines, row 0 is index 4 and row 4 is index 0.
                pozSelectat = arPozCom.size() - position - 1;
                // Variable-recipe lines behave differently by state. A line already sent shows the
                // ingredient names stored on the server. An unsent line offers to reopen the
                // recipe screen with its current ingredients.
                if (arPozCom.get(pozSelectat).isRetetaVar())
                {
                    if (arPozCom.get(pozSelectat).getStare_prod() != null && !arPozCom.get(pozSelectat).getStare_prod().trim().equalsIgnoreCase(""))
                    {
                        String result, myQuerry;
                        ArrayList<String> localListDen = new ArrayList<>();
                        // Joins gest_retet_v rows of this order and line (matched on nr_intpoz) to
                        // gest_nomencla to get the ingredient names.
                        myQuerry = "SELECT n.denumire FROM gest_nomencla n, gest_retet_v r WHERE n.cod = r.cod_ing" +
                                " AND r.nr_intern = '" + nr_intern + "'" +
                                " AND r.nr_intpoz ='" + arPozCom.get(pozSelectat).getNr_intpoz() + "' ";
                        result = myBiblio.daHTTP_SQL(myQuerry);
                        if (result == null) {
                            mesaj("");
                            return;
                        }
                        // A JSON error leaves localListDen partly filled or empty, and the dialog
                        // below still opens with whatever was read.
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

                        // The list is read only. The empty listener just lets a tap on an item
                        // close the dialog.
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
                                                // The recipe screen edits a clone placed in
                                                // Biblio.temporaryList. onActivityResult copies it
                                                // back onto the line at pozSelectat when resultCode
                                                // is 4, so pozSelectat must not change while that
                                                // screen is open.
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

                // Delete is offered for every selected line; sent lines then go through storno in
                // veri_sterg_poz. Preparation can be changed only while the line has no
                // stare_prod.
                if (arPozCom.get(pozSelectat).getStare_prod().isEmpty()) {
                    cmdSterg.setVisibility(View.VISIBLE);
                    cmdPreparare.setVisibility(View.VISIBLE);
                } else {
                    cmdSterg.setVisibility(View.VISIBLE);
                }
            }
        });

        cmdSterg = findViewById(R.id.cmdSterg);
        // Hidden until a row is tapped; each delete, storno or preparation path hides it again.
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

        // afis_lista, called next, puts nrMasa in the title, so the table lookups must run first.
        // The type, client rule and payment id are read from gest_masa by the table number found
        // on the order, and each value is trimmed.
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

        // Default quantity for the next product tap; reset_vars restores the same value after each
        // added line.
        txtCantitate.setText("1");

        arPozCom = MobileWaiterSL.getArPozCom();
        setTitle("Total: " + calculTotal().toString() + " lei (masa " + nrMasa + " - " + Biblio.getOapplic_username().trim() + ")");
        butonLaPachetDoarPePlanurile = myBiblio.daconfig("BUTON LA PACHET DOAR PE PLANURILE");


        /*Adaugare butoane pentru sectii*/
        cmd1 = findViewById(R.id.cmd1);
        // The six section buttons pass 1-based numbers to get_grupe, which reads index number - 1
        // of the section lists filled by get_sectii.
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
        // The search button appears only when "BUTON CAUTARE" is ON; otherwise search is reached
        // through the cmdAltele menu.
        if (myBiblio.daconfig("BUTON CAUTARE").equalsIgnoreCase("ON"))
            cmdCaut.setVisibility(View.VISIBLE);
        cmdCaut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                vibe.vibrate(100);
                // First tap: set_cmd_color(99) opens the search bar when the box is empty. Text
                // already in the box is searched at once and cleared, and the screen enters search
                // mode.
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

                // Builds the menu from configuration. An option whose setting is off is simply
                // absent, so the same index can mean different options on different setups.
                if (!cauta) {
                    final ArrayList<String> optiuniPress = new ArrayList<>();
                    if (myBiblio.daconfig("BUTON CAUTARE").equalsIgnoreCase("ON"))
                        optiuniPress.add(("Cautare produse"));
                    if (myBiblio.daconfig("DISCOUNT NOTA PLATA").equalsIgnoreCase("ON"))
                        optiuniPress.add(("Discount"));

                    // The setting is split on commas with surrounding spaces, so "2, 5" gives the
                    // list [2, 5]. Plans in that list get no transfer options. An empty setting
                    // gives a list holding only an empty string, which a non-empty nrPlan never
                    // matches.
                    List<String> planuri_fara_transferuri = Arrays.asList(myBiblio.daconfig("PLANURI FARA TRANSFERURI").split("\\s*,\\s*"));
                    if (!planuri_fara_transferuri.contains(nrPlan)) {
                        optiuniPress.add(("Modificare masa"));
                        optiuniPress.add(("Transfer partial"));
                    }

                    // Direct partial payment is hidden only when either setting is exactly "OFF"
                    // in any letter case; an unset value keeps it available.
                    if (!myBiblio.daconfig("PLATA PARTIALA MOBIL").equalsIgnoreCase("OFF") && !myBiblio.daconfig("BUTON NOTA PLATA MOBIL").equalsIgnoreCase("OFF"))
                        optiuniPress.add("Plata partiala directa");
                    if (myBiblio.daconfig("NOTA PROFORMA MOBIL").equalsIgnoreCase("ON"))
                        optiuniPress.add(("Nota plată proformă"));

                    // The switch below matches on the label text, so every string added to
                    // optiuniPress must match its case label exactly.
                    final String myLstOptiuni[] = optiuniPress.toArray(new String[0]);
                    AlertDialog.Builder myBuilder = new AlertDialog.Builder(sconsum2.this);
                    myBuilder.setTitle("Selectati optiunea");
                    myBuilder.setItems(myLstOptiuni, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            switch (myLstOptiuni[which]) {
                                // Deschide fereastra de discount pentru comanda generala.
                                case "Discount":
                                    vibe.vibrate(100);
                                    discount();
                                    break;
                                // Deschide fereastra de modificare masa (transfer).
                                case "Modificare masa":
                                    vibe.vibrate(100);
                                    // Moving the whole order requires every line to be sent
                                    // already. get_mese(0) lists the other tables for a full
                                    // transfer.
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
                                        // A split needs more than one unit. A single line of
                                        // quantity 1 or less gets the toast suggesting a table
                                        // change; a single line of 2, or any two lines, opens
                                        // PlataPartiala. An empty order does nothing.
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
                                        // Partial payment is refused while the order is marked la
                                        // pachet; the toast asks for the lines to be moved to a
                                        // free table first.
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
                                    // The proforma goes through list_bon(true). Besides sending
                                    // the unsent lines, it sets cod_stare to LISTP and then closes
                                    // this screen.
                                    if (myBiblio.testConexiuneAPI()) {
                                        list_bon(true);
                                    } else {
                                        MessageDisplayer.displayMessage(sconsum2.this, "Atentie!",
                                                "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                                    }
                                    break;
                                // Optiunea de cautare produse din meniu
                                case "Cautare produse":
                                    // Same effect as the first tap on cmdCaut, and it also raises
                                    // the soft keyboard on the search box.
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

        /*Se executa atunci cand se apasa pe un nume*/
        grdNome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap has two meanings depending on e_grupa. In group mode it loads the tapped
            // group's products. In product mode it turns the tapped product into a new line using
            // the quantity in txtCantitate or one asked for in a dialog.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (myBiblio.testConexiuneAPI()) {
                    boolean ok = false;
                    vibe.vibrate(100);
                    progress = ProgressDialog.show(sconsum2.this, "Asteptati", "Preluare date...", true);
                    // get_produse returns false only when the server call returned null. The add
                    // panel layAdaug is shown only after a successful load.
                    if (e_grupa) {
                        ok = get_produse(myNomeCod.get(position), "");
                        progress.dismiss();
                    } else {
                        // Variable-recipe products open sconsum_retv and still fall through to add
                        // the line. For products that are not weighed, startActivityForResult
                        // returns at once and Adaug_Produs below adds the line and points
                        // pozSelectat at it; that is where onActivityResult later stores the
                        // chosen ingredients.
                        if (myNome_reteta_var.get(position) == 1) {
                            final Intent intentRet = new Intent(sconsum2.this, sconsum_retv.class);
                            intentRet.putExtra("cod_produs", myNomeCod.get(position));
                            startActivityForResult(intentRet, 4);
                        }

                        // fara nicio cifra (gol, doar '.' sau '-') se ia cantitatea implicita
                        if (txtCantitate.getText().toString().replaceAll("[-.]", "").isEmpty())
                            txtCantitate.setText("1");

                        // The scratch line takes the cell's tax, unit, name, code and prices.
                        // cod_gest keeps the section value set in get_grupe unless Adaug_Produs
                        // finds one for the product.
                        positionGlobal = position;
                        rNewPozCom.setK_tva(myNomeKtva.get(position));
                        rNewPozCom.setUm(myNomeUm.get(position));
                        rNewPozCom.setDenumire(myNomeDen.get(position));
                        rNewPozCom.setCod(myNomeCod.get(position));
                        rNewPozCom.setPu(myPu.get(position));
                        rNewPozCom.setPu_vanzare(myPu_vanzare.get(position));
                        rNewPozCom.setRetetaVar(myNome_reteta_var.get(position) == 1);

                        if (myNomeCanta.get(position) == 0) {
                            // Locale.CANADA uses the dot as its decimal separator, matching the
                            // "0.5" written by cmdJumate.
                            sCantitate = Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA);
                            if (myNomeNefract.get(position) == 1) {
                                // Whole-number test: 2.5 - 2 = 0.5 is not zero, so the quantity is
                                // refused; 3 - 3 = 0 passes.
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
                            // Weighed products ask for the quantity in a dialog. The line is added
                            // later from its Accept callback, using positionGlobal.
                            dialogTextInput();
                        }

                        // In the dialog path this dismisses the progress dialog before the
                        // quantity has been entered.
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
        // Adds one to the typed quantity. "2" becomes 3, and an empty box or a lone "-" or "."
        // counts as 0 and becomes 1.
        cmdPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (txtCantitate.getText().toString().replaceAll("[-.]", "").isEmpty())
                    txtCantitate.setText("0");
                rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
                sCantitate = rNewPozCom.getCantitate();
                sCantitate = sCantitate.add(BigDecimal.ONE);
                rNewPozCom.setCantitate(sCantitate);
                txtCantitate.setText(String.valueOf(sCantitate));
            }
        });

        cmdMinus = findViewById(R.id.cmdMinus);
        // Can go down to 0 or below; Adaug_Produs later refuses zero with one message and negative
        // values with another.
        cmdMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (txtCantitate.getText().toString().replaceAll("[-.]", "").isEmpty())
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
            // Sets the quantity to half a unit; a nefract product then refuses it on the next tap.
            public void onClick(View vw) {
                txtCantitate.setText("0.5");
                rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
                sCantitate = rNewPozCom.getCantitate();
            }
        });

        cmdBon = findViewById(R.id.cmdBon);

        // Sends the unsent lines to the sections through list_bon(false), which also closes the
        // screen.
        cmdBon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                vibe.vibrate(100);
                if (myBiblio.testConexiuneAPI()) {
                    progress = ProgressDialog.show(sconsum2.this, "Asteptati", "Preluare date...", true);
                    list_bon(false);
                } else {
                    MessageDisplayer.displayMessage(sconsum2.this, "Atentie!",
                            "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

        // "OFF" only disables the button; it stays visible.
        if (myBiblio.daconfig("BUTON BON SECTII MOBIL").contentEquals("OFF")) {
            cmdBon.setEnabled(false);
        }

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
        // The button has two roles. Under Biblio.TVA_REDUS, when the plan qualifies, it is
        // relabelled "Pachet" and becomes the la-pachet toggle; otherwise a tap cancels the order
        // through myRenunt.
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
                    // Discount lines are computed per k_tva group, and the toggle changes k_tva,
                    // so the toggle is refused while any line's code starts with DISC. This test
                    // takes the first four characters and assumes every code has at least four.
                    boolean amDiscount = false;
                    for (int i = 0; i < arPozCom.size(); i++) {
                        if (arPozCom.get(i).getCod().substring(0, 4).equalsIgnoreCase("DISC")) {
                            amDiscount = true;
                            break;
                        }
                    }
                    if (!amDiscount) {
                        // Turning la pachet on changes k_tva 5 to 9 and turning it off changes 9
                        // back to 5, on the device only. act_pozi_esalon writes k_tva_poz to the
                        // server at the next send.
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
        // The tip button is hidden when configured OFF or when the tip product's inactiv column
        // reads as true.
        if (myBiblio.daconfig("BUTON BACSIS").contentEquals("OFF") ||
                Biblio.tryCastBoolean(myBiblio.dacSQL("gest_nomencla", "inactiv", "cod = " + Biblio.sqlval(cod_bacsis))))
            cmdBacsis.setVisibility(View.GONE);
        cmdBacsis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                vibe.vibrate(100);

                // The total handed to the tip popup sums round(qty × pu, 2) over every line,
                // discount and tip lines included. For example, 2 × 7.50 plus 1 × 3.333 gives
                // 15.00 + 3.33 = 18.33.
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

                // A first tip line opens the popup directly; when one exists,
                // showIntrebareBacsisMultiplu asks before adding another.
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
                if(myBiblio.testConexiuneAPI()) {
                    // The confirmation step is used only when the setting is exactly "ON"; this
                    // check is case sensitive, unlike most other config checks here.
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
				// Course separator buttons: adaug_fel adds a zero-priced marker line for course 1,
				// 2 or 3.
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


        // Only six section buttons exist. A button whose index has no section is hidden, and
        // sections after the sixth have no button.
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

        // Restores the la-pachet state saved on the order, so the button starts green when
        // la_pachet reads "true" in any case.
        if(myBiblio.dacSQL("gest_comanda", "la_pachet", "nr_intern='" + nr_intern + "'").compareToIgnoreCase("true") == 0)
        {
            laPachet = true;
            cmdRenunt.setTextColor(Color.GREEN);
        }

        // Opens section 1. Through set_cmd_color this also resets the scratch line and the
        // quantity to 1.
        get_grupe(1);
        PDiag.dismiss();
    }

	/**
	 * Returns false as soon as one line has a null or empty stare_prod, meaning it was never sent.
	 * An empty order returns true.
	 */
	private boolean toateProduseleSuntBonate() {
		for (int i = arPozCom.size()-1; i >=0 ; i--) {
			pozcom item=arPozCom.get(i);
			if (item.getStare_prod()==null || item.getStare_prod().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Disables cmdNota so a second tap cannot start a second bill. Each failure branch re-enables
	 * it, and onActivityResult does so when the payment screen returns with request code 1.
	 */
	private void cmdNotaAction() {
		vibe.vibrate(100);
		cmdNota.setEnabled(false);

		if (myBiblio.testConexiuneAPI()) {
			// If the order row no longer exists on the server, nothing is billed; the warning
			// names a table opened on two devices as the likely cause.
			if (!comandaAreNumarIntern(nr_intern)) {
				if (progress != null) {
					progress.dismiss();
				}
				String mesaj="Nu se poate realiza salvarea comenzii!\n\nCauză posibilă:\nMasa a fost deschisă simultan pe două dispozitive";
				String sugestie="Reface\u021bi comanda!";
				MessageDisplayer.displayWarning(this, "Atentie!", mesaj, sugestie,"Ok",true,true);
				cmdNota.setEnabled(true);
				return;
			} else
			{
				NfcManager manager=null;

				// The NFC manager and adapter are looked up only on SDK 10 or later; otherwise
				// adapter stays null and bracelet payment reports a detection failure.
				if (Build.VERSION.SDK_INT >= 10) {
					manager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);
				}
				NfcAdapter adapter=null;
				if (Build.VERSION.SDK_INT >= 10) {
					adapter = manager.getDefaultAdapter();
				}

				// With "PLATA BRATARA" ON, billing needs an enabled NFC adapter and opens
				// TipPlata_cuNFC. Otherwise TipPlata_fNFC opens in mode 1. Both use request code
				// 1, which onActivityResult handles as a full bill.
				if (myBiblio.daconfig("PLATA BRATARA").equalsIgnoreCase("ON"))
				{
					if (adapter != null && adapter.isEnabled())
					{

						if (progress != null) {
							progress.dismiss();
						}
						Intent intent = new Intent(getApplicationContext(), com.example.mobilewaitersl.TipPlata_cuNFC.class);
						intent.putExtra("total",  calculTotal().toString());
						intent.putExtra("selclient",SELCLIENT);
						intent.putExtra("idplata", ID_PLATA);
						intent.putExtra("nr_intern", nr_intern);
						startActivityForResult(intent, 1);
					}
					else // NFC -ul nu este detectat
					{
						MessageDisplayer.displayMessage(this, "Atentie!","Detectarea NFC-ului a esuat. Reincercati emiterea notei de plata.","OK");

						cmdNota.setEnabled(true);
					}
				}
				else
				{
					Intent intent = new Intent(getApplicationContext(), com.example.mobilewaitersl.TipPlata_fNFC.class);
					intent.putExtra("total",  calculTotal().toString());
					intent.putExtra("selclient",SELCLIENT);
					intent.putExtra("idplata", ID_PLATA);
					intent.putExtra("nr_intern", nr_intern);
					intent.putExtra("mod", 1);
					startActivityForResult(intent, 1);
				}
			}
		} else {
			mesaj("");
			cmdNota.setEnabled(true);
		}
	}
	/**
	 * Adds a zero-priced course marker to the order with code FELP1, FELP2 or FELP3 and cod_gest
	 * BUCA. Adaug_Produs skips validation and merging for these codes, so the position 10 passed
	 * here is never used as a list index.
	 */
	private void adaug_fel(int f)
	{
		rNewPozCom.setUm("BUC");
		if (f==1)
		{
			rNewPozCom.setDenumire("----- FELUL 1 -----");
			rNewPozCom.setCod("FELP1");
		}
		if (f==2)
		{
			rNewPozCom.setDenumire("----- FELUL 2 -----");
			rNewPozCom.setCod("FELP2");
		}
		if (f==3)
		{
			rNewPozCom.setDenumire("----- FELUL 3 -----");
			rNewPozCom.setCod("FELP3");
		}

		rNewPozCom.setPu(BigDecimal.ZERO);
		rNewPozCom.setPu_vanzare(BigDecimal.ZERO);
		rNewPozCom.setCantitate(BigDecimal.ONE);
		rNewPozCom.setCod_produs("");
		rNewPozCom.setCod_gest("BUCA");
		Adaug_Produs(10);
	}
	/**
	 * Asks for a weighed product's quantity. An empty entry or a lone "." is refused, and so is
	 * zero. An accepted value such as "1.25" becomes 1.25 on the scratch line and the product at
	 * positionGlobal is added.
	 */
	private void dialogTextInput()
	{
		AlertDialog.Builder builder1 = new AlertDialog.Builder(sconsum2.this);
		builder1.setTitle("Introduceti cantitatea");
		final EditText input = new EditText(sconsum2.this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER |
				InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder1.setView(input);
		builder1.setPositiveButton("Accept",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (input.getText().toString().equalsIgnoreCase("") || input.getText().toString().equals(".")) {
							Toast.makeText(getApplicationContext(), "Nu ati introdus cantitatea!", Toast.LENGTH_LONG).show();
						} else {
							// Double.parseDouble ignores the device locale, so the decimal point
							// must be a dot.
							BigDecimal cantitateIntrodusa = BigDecimal.valueOf(Double.parseDouble(input.getText().toString()));
							if (cantitateIntrodusa.compareTo(BigDecimal.ZERO) == 0) {
								Toast.makeText(getApplicationContext(), "Introduceti o cantitate mai mare ca 0.", Toast.LENGTH_LONG).show();
							} else {
								try {
									sCantitate = BigDecimal.valueOf(Double.parseDouble(input.getText().toString()));
									rNewPozCom.setCantitate(sCantitate);
									Adaug_Produs(positionGlobal);
								} catch (Exception ex) {
									Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
								}
							}
						}

					}
				});

		builder1.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
			}
		});
		builder1.show();

	}


	/**
	 * Rebuilds the list newest first. Each row is the name, then "qty X pu lei" with pu rounded
	 * half up to two decimals, e.g. "2 X 12.50 lei". Optional lines follow for the preparation
	 * text and for the state.
	 */
	private void afis_lista()
	{
		myListCons.clear();

		if (arPozCom!=null)
		{
			for (int i = arPozCom.size()-1; i >=0 ; i--) {

				String rand2=arPozCom.get(i).getCantitate().toString()+" X ";
				rand2=rand2+arPozCom.get(i).getPu().setScale(2, RoundingMode.HALF_UP).toString()+" lei";
				String m_preparare=arPozCom.get(i).getPreparare().trim();
				if (!m_preparare.isEmpty() && !m_preparare.equalsIgnoreCase(""))
				{
					rand2=rand2+"\n("+m_preparare+")";
				}

				// An empty stare_prod marks a line not yet sent (NEBONAT); "A" marks one on hold
				// (IN ASTEPTARE). Other states add no marker.
				if (arPozCom.get(i).getStare_prod().isEmpty())
				{
					rand2 = rand2+"\n -- NEBONAT -- ";
				}
				if (arPozCom.get(i).getStare_prod().equalsIgnoreCase("A"))
				{
					rand2 = rand2+"\n - IN ASTEPTARE -";
				}

				myListCons.add(arPozCom.get(i).getDenumire().trim()+"\n"+rand2);
			}
		}





		// A new adapter is built on every call, so the list always reflects arPozCom as it is at
		// that moment.
		listAdapter=new ArrayAdapter<String>(this,R.layout.listproduserow,myListCons);
		myList.setAdapter(listAdapter);

		this.setTitle("Total: " + calculTotal().toString() + " lei (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");

	}



	/**
	 * Removes or reverses the selected line. A line never sent is simply dropped from the device
	 * list. A sent line needs a storno, allowed only for the user abbreviations ADM, OSPSE and
	 * OSPST and confirmed first.
	 */
	private void veri_sterg_poz()
	{
		if (pozSelectat==-1)
		{
			Toast.makeText(getApplicationContext(), "Alegeti o pozitie din lista.", Toast.LENGTH_LONG).show();
		} else {
			if (arPozCom.get(pozSelectat).getStare_prod().isEmpty()) {
				sterg_poz();
			} else {
				String abreviere = Biblio.getOapplic_abreviere();
				if (!abreviere.equals("ADM") && !abreviere.equals("OSPSE") && !abreviere.equals("OSPST")) {
					Toast toast = Toast.makeText(this, "Acest utilizator nu are drepturi de stornare!", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// Use the Builder class for convenient dialog construction
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Atentie! Produsul este bonat.\n\nDoriti sa efectuati stornarea acestuia?")
							.setCancelable(false)
							.setPositiveButton("Da", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									stornare();
									cmdSterg.setVisibility(View.GONE);
									cmdPreparare.setVisibility(View.GONE);
								}

							})
							.setNegativeButton("Nu", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									cmdSterg.setVisibility(View.GONE);
									cmdPreparare.setVisibility(View.GONE);
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}

	/**
	 * Removes the selected line only from arPozCom; it never reached the server, so no query is
	 * needed.
	 */
	private void sterg_poz()
	{
		arPozCom.remove(pozSelectat);
		cmdSterg.setVisibility(View.GONE);
		pozSelectat=-1;
		cmdPreparare.setVisibility(View.GONE);
		afis_lista();
		this.setTitle("Total: " + calculTotal().toString() + " lei (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");
	}




	/**
	 * super.onBackPressed is not called, so Back leaves only through myRenunt, which may ask about
	 * unsent lines first.
	 */
	@Override
	public void onBackPressed() {
		//Deschidere layout adaugare produse
		layAdaug.setVisibility(View.VISIBLE);
		myRenunt();
	}
	/**
	 * Branches 1 and 5 test the request code; branches 2, 3 and 4 test the result code of the
	 * returning screen. The title is refreshed first because a returning screen may have changed
	 * quantities.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.setTitle("Total: " + calculTotal().toString() + " lei (masa " + nrMasa + " - " + Biblio.getOapplic_username().trim() + ")");

		if (requestCode == 1) {
			if (data != null) {
				// rulare nota plata
				Integer myIdplata = Integer.parseInt(data.getStringExtra("idplata"));
				String mySuma_alta = data.getStringExtra("suma_alta");
				String myCod_parten = data.getStringExtra("cod_parten");
				String myObiect = data.getStringExtra("obiect");

				if (SELCLIENT.compareToIgnoreCase("1")==0&&myCod_parten.compareToIgnoreCase("")==0){
					mesaj("Nu s-a ales clientul!");
					return;
				}
				myNotaPlataFin(myIdplata, mySuma_alta,  myCod_parten,myObiect,true);
				cmdNota.setEnabled(true);
			}
			cmdNota.setEnabled(true);

		}
		// PlataPartiala returned its selection for a partial payment; plata_partialaFin opens the
		// payment screen for the paid part.
		if (resultCode == 2) {
			isPartiala=true;
			plata_partialaFin();
		}
		// PlataPartiala returned its selection for a partial transfer; get_mese(1) lists the
		// destination tables.
		if (resultCode == 3) {
			get_mese(1);
		}

		if (resultCode == 4) {
			// Copiere lista din variabila temporara in pozitia selectata
			arPozCom.get(pozSelectat).produseRetetaList = myBiblio.clone(Biblio.temporaryList);
			Biblio.temporaryList.clear(); //golire variabila temporara
			Log.i("sconsum_retv","Revenire din ecran reteta variabila");
		}

		// Payment of a partial bill: myNotaPlataFin runs with the sum check off, since the new
		// order's server rows cannot match the device list.
		if (requestCode == 5) {
			if (data != null) {
				// rulare nota plata
				Integer myIdplata = Integer.parseInt(data.getStringExtra("idplata"));
				String mySuma_alta = data.getStringExtra("suma_alta");
				String myCod_parten = data.getStringExtra("cod_parten");
				String myObiect = data.getStringExtra("obiect");
				if (SELCLIENT.compareToIgnoreCase("1")==0&&myCod_parten.compareToIgnoreCase("")==0){
					mesaj("Nu s-a ales clientul!");
					return;
				}
				myNotaPlataFin(myIdplata, mySuma_alta,  myCod_parten,myObiect,false);
				cmdNota.setEnabled(true);

			}
			cmdNota.setEnabled(true);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looks for the first line with no stare_prod. If one exists, cancelling would lose it, so the
	 * user must confirm. An empty order or one with every line sent is left at once.
	 */
	private void myRenunt()
	{
		if (arPozCom!=null)
		{
			if (!arPozCom.isEmpty())
			{
				pozcom p=null;
				String mystare = "C";
				for (int i = 0; i < arPozCom.size(); i++) {
					p = arPozCom.get(i);
					mystare = p.getStare_prod();
					if (mystare == null || mystare.trim().equalsIgnoreCase("")) {
						break;
					}
				}
				if (mystare == null || mystare.trim().equalsIgnoreCase("")) {
					// Use the Builder class for convenient dialog construction
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Atentie! Exista produse nebonate.\n\nSunteti sigur ca doriti sa renuntati la comanda?")
							.setCancelable(false)
							.setPositiveButton("Da", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									myRenunt_fin();
								}

							})
							.setNegativeButton("Nu", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					myRenunt_fin();
				}
			} else
			{
				myRenunt_fin();
			}
		} else {
			myRenunt_fin();
		}
	}

	/**
	 * Drops the device lines without sending them, lets veri_exist_poz delete the order row when
	 * the server holds no lines for it, and closes through finish, which unlocks the table.
	 */
	private void myRenunt_fin()
	{
		if (arPozCom!=null) {
			if (!arPozCom.isEmpty()) {
				arPozCom.clear();
			}
		}
		veri_exist_poz();
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED,returnIntent);
		finish();
	}





	private void get_sectii()
	{
		try {
			// apostrofurile din nrPlan se dubleaza pentru a nu iesi din literalul SQL
			String planSql = nrPlan == null ? null : nrPlan.replace("'", "''");
			// A section with an empty cod_plan applies to every plan. Otherwise its comma list is
			// wrapped in commas and matched as a whole item, so cod_plan "1,4" becomes ",1,4," and
			// matches plan 4 but not plan 14. Rows come back sorted by pozitie.
			String querry="SELECT sectie " +
					" ,cod_grupe " +
					" ,cod_gest " +
					" FROM gest_sectiial " +
					" WHERE cod_plan=''" +
					"        OR (cod_plan<>''"+
					"  AND  ',' + UPPER(RTRIM(ltrim(cod_plan)))+ ',' LIKE '%," + planSql +",%' )" +
					"  ORDER by pozitie ";


            String result = myBiblio.daHTTP_SQL(querry);
			// A null result still passes through finally, so the two default sections are added
			// whenever nothing was read.
			if (result==null)
			{
				mesaj("");
				return;
			}
			else {
				JSONObject objson = new JSONObject(result);
				JSONArray array = objson.getJSONArray("recordset");
				for (int i = 0; i < array.length(); i++) {
					JSONObject recordLine = array.getJSONObject(i);
					arSectii.add(recordLine.getString("sectie").trim());
					arSectii_cod_grupe.add(recordLine.getString("cod_grupe").trim());
					arSectii_cod_gest.add(recordLine.getString("cod_gest").trim());
				}
			}

		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), "Eroare: "+ e.getMessage(),Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection",""+e.getMessage());
		}
		finally
		{
			// sectiile implicite, si cand serverul nu a raspuns
			if (arSectii.isEmpty())
			{
				// The three lists receive their entries in the same order, keeping index n aligned
				// across name, group codes and cod_gest.
				arSectii.add("Bar");
				arSectii_cod_grupe.add("B");
				arSectii_cod_gest.add("BAR");

				arSectii.add("Bucatarie");
				arSectii_cod_grupe.add("M");
				arSectii_cod_gest.add("BUCA");
			}
		}

	}


	private void get_grupe(int nrSectie)
	{
		if (myBiblio.testConexiuneAPI()) {


			// Besides recolouring the buttons, set_cmd_color resets the scratch line and the
			// quantity to 1.
			set_cmd_color(nrSectie);
			e_grupa = true;

			//Scriere in variabile

			sectieCurenta = nrSectie;
			//B=BAR M=Bucatarie

			rNewPozCom.setCod_gest(arSectii_cod_gest.get(nrSectie - 1));// se trece codul de gestiune din sectie
			// nrSectie is 1-based, hence the index nrSectie - 1. The section's group list, e.g.
			// "B,M", becomes ",B,M,", so the LIKE below matches whole codes only: ",B,M," LIKE
			// '%,B,%' is true, while a code BA would need ",BA,".
			cod_produs_grupa = arSectii_cod_grupe.get(nrSectie - 1);
			String myCod_Sectie = "," + arSectii_cod_grupe.get(nrSectie - 1) + ",";

			//Golire list produse
			myNomeList.clear();
			myNomeDen.clear();
			myNomeCod.clear();
			myNomeUm.clear();
			myNomeKtva.clear();
			myPu.clear();
			myPu_vanzare.clear();

			String querry = "";
			// Fetches the active groups (tip 'G', inactiv 0) whose cod_produs is in the section's
			// list, ordered by poz_afis and then by name.
			try {
				//Extragere grupa
				querry = "SELECT denumire," +
						" cod," +
						" um," +
						" round(pret_van,2) as pret_van" +
						"  FROM gest_nomencla " +
						" WHERE tip='G' " +
						" AND '" + myCod_Sectie + "' LIKE '%,' + UPPER(RTRIM(ltrim(cod_produs))) + ',%'" +
						" AND inactiv = 0 " +
						" ORDER BY poz_afis, denumire ";


				String result = myBiblio.daHTTP_SQL(querry);
				if (result != null) {
					JSONObject obJson = new JSONObject(result);
					JSONArray array = obJson.getJSONArray("recordset");
					for (int i = 0; i < array.length(); i++) {
						JSONObject recordLine = array.getJSONObject(i);
						myNomeList.add(recordLine.getString("denumire").trim());

                        myNomeDen.add(recordLine.getString("denumire").trim());
                        myNomeCod.add(recordLine.getString("cod").trim());
                        myNomeUm.add(recordLine.getString("um").trim());


                        // The price text is parsed as a double and rounded half up to two
                        // decimals; myPu and myPu_vanzare get the same value for group cells.
                        myPu.add(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van").trim())).setScale(2, RoundingMode.HALF_UP));
                        myPu_vanzare.add(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van").trim())).setScale(2, RoundingMode.HALF_UP));
                    }
				}

				listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myNomeList);
				// The grid now shows group cells, and e_grupa is true, so the next tap calls
				// get_produse with the tapped group's code.
				grdNome.setAdapter (new gridAdapter_grupa(this, myNomeList,myNomeCod));

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}
		}
		else {
			MessageDisplayer.displayMessage(this, "Atentie!","Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.","OK");

		}
	}

	/**
	 * Loads products into the grid, either for one group or for a name search, using the price
	 * column that tipMasaCodific selects. Returns false only when the server call returned null; a
	 * parsing exception is toasted and leaves the result true.
	 */
	private boolean get_produse(String cod_grupa, String den_caut) {
		boolean ok = true;
		e_grupa = false;
		// All eleven parallel lists are emptied together so the grid position keeps meaning the
		// same index in each of them.
		myNomeList.clear();
		myNomeDen.clear();
		myNomeCod.clear();
		myNomeUm.clear();
		myNomeKtva.clear();
		myPu.clear();
		myPu_vanzare.clear();
		myNomeCuloare.clear();
		myNomeCanta.clear();
		myNomeNefract.clear();
		myNome_reteta_var.clear();

		String cdden;
		// Grid taps pass the empty literal, which selects the group filter. A product matches on
		// its first group, its second group, or a row in gest_grupe_pr linking it to the group.
		if (den_caut == "") {
			cdden = " (n.cod_grupa = " + Biblio.sqlval(cod_grupa)
					+ "  OR n.cod_grupa2 = " + Biblio.sqlval(cod_grupa)
					+ "  OR n.cod IN (SELECT gpr.cod  FROM gest_grupe_pr gpr  WHERE gpr.cod_grupa = "
					+ Biblio.sqlval(cod_grupa) + ")) ";
		} else {
			// Search filter: the upper-cased term, with quotes doubled, is matched anywhere in the
			// trimmed name. The product's group must also appear in the current section's list,
			// wrapped in commas as in get_grupe.
			den_caut = den_caut.trim();
			cdden = "UPPER(LTRIM(RTRIM(n.denumire))) like '%"
					+ den_caut.toUpperCase().replace("'", "''") + "%'";
			String mycodgr = "," + cod_produs_grupa.trim() + ",";
			cdden += " AND '" + mycodgr.toUpperCase()
					+ "' LIKE '%,' + UPPER(RTRIM(ltrim(g.cod_produs))) + ',%' ";

		}
		try {
			String myCmdSQL;
			// Each case returns the charged price as pret_van and a reference price as pu_refer,
			// and keeps only active, non-group products. Case 1 uses pret_van for both prices.
			switch (tipMasaCodific) {
				case 1:
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(n.pret_van,2) as pret_van, "
							+ " ROUND(n.pret_van,2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.nefract, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND ("
							+ cdden
							+ ") "
							+ " AND (n.pret_van <> 0 OR n.tip != '') "
							+ " AND n.tip != 'G' "
							+ " ORDER BY n.poz_afis, n.denumire ";
					break;
				case 2: {
					// Case 2 charges pret_van2. The reference column name comes from the config
					// "COLOANA PRET REFERINTA REDUCERE1", or pret_van when that is unset, and is
					// placed into the SQL as a column name.
					String myColref = myBiblio
							.daconfig("COLOANA PRET REFERINTA REDUCERE1");
					if (myColref.length() == 0) {
						myColref = "pret_van";
					}
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(n.pret_van2,2) as pret_van, "
							+ " ROUND(n."
							+ myColref
							+ ",2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.nefract, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND ("
							+ cdden
							+ ") "
							+ " AND (n.pret_van2 <> 0 OR n.tip != '') "
							+ " AND (n." + myColref
							+ " <> 0 OR n.tip != '') " + " AND n.tip != 'G' "
							+ " ORDER BY n.poz_afis, n.denumire ";
				}
					break;
				case 3: {
					// Case 3 mirrors case 2 with pret_van3 and the config "COLOANA PRET REFERINTA
					// REDUCERE2".
					String myColref = myBiblio
							.daconfig("COLOANA PRET REFERINTA REDUCERE2");
					if (myColref.length() == 0) {
						myColref = "pret_van";
					}
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(n.pret_van3,2) as pret_van, "
							+ " ROUND(n."
							+ myColref
							+ ",2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.nefract, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND ("
							+ cdden
							+ ") "
							+ " AND (n.pret_van3 <> 0 OR n.tip != '') "
							+ " AND (n." + myColref
							+ " <> 0 OR n.tip != '') " + " AND n.tip != 'G' "
							+ " ORDER BY n.poz_afis, n.denumire ";
				}
					break;
				case 4: {
					// The markup factor is percent / 100 + 1, so a setting of 10 gives 1.1 and a
					// supplier price of 10.00 becomes 11.00 before the tax factor is applied. An
					// empty setting gives 1.01.
					String cnf_proc_pr = myBiblio
							.daconfig("PROCENT ADAOS PROTOCOL");
					double proc_pr;
					if (cnf_proc_pr.length() == 0) {
						proc_pr = 1.01;
					} else {
						proc_pr = (Double.parseDouble(cnf_proc_pr) / 100) + 1;
					}
					// Case 4 uses the marked-up supplier price only when pu_furniz is non-zero and
					// otherwise falls back to pret_van.
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " CASE "
							+ " WHEN n.pu_furniz <> 0 "
							+ " THEN "
							+ " ROUND(ROUND(n.pu_furniz * "
							+ String.valueOf(proc_pr)
							+ ", 2) * (1+n.k_tva/100), 2) "
							+ " ELSE n.pret_van "
							+ " END as "
							+ " pret_van, "
							+ " ROUND(n.pret_van,2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.nefract, "
							+ " n.culoare, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND ("
							+ cdden
							+ ") "
							+ " AND (n.pu_furniz <> 0 OR n.pret_van <> 0 OR n.tip != '') "
							+ " AND (n.pret_van <> 0 OR n.tip != '') "
							+ " AND n.tip != 'G' "
							+ " ORDER BY n.poz_afis, n.denumire ";
				}

					break;
				case 5: {
					String cnf_proc_pr = myBiblio
							.daconfig("PROCENT ADAOS PROTOCOL");
					double proc_pr;
					if (cnf_proc_pr.length() == 0) {
						proc_pr = 1.01;
					} else {
						proc_pr = (Double.parseDouble(cnf_proc_pr) / 100) + 1;
					}
					// Case 5 always charges the marked-up supplier price and keeps only products
					// with a non-zero pu_furniz.
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(ROUND(n.pu_furniz * "
							+ String.valueOf(proc_pr)
							+ ", 2) * (1+n.k_tva/100), 2) as "
							+ " pret_van, "
							+ " ROUND(n.pret_van,2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.nefract, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod " + " AND (" + cdden
							+ ") " + " AND (n.pu_furniz <> 0 OR n.tip != '') "
							+ " AND (n.pret_van <> 0 OR n.tip != '') "
							+ " AND n.tip != 'G' "
							+ " ORDER BY n.poz_afis, n.denumire ";
				}
					break;
				default:
					// The default case, used for types 0 and 6, unions rows priced at pret_van
					// with rows priced at pret_van2. A product with both prices therefore appears
					// twice, once per price, in poz_afis order.
					myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(n.pret_van,2) as pret_van, "
							+ " ROUND(n.pret_van,2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.nefract, "
							+ " n.poz_afis, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv = 0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND ("
							+ cdden
							+ ") "
							+ " AND (n.pret_van <> 0 OR n.tip != '') "
							+ " AND n.tip != 'G' "
							+ " UNION ALL "
							+ " SELECT n.cod, n.denumire, n.cod_produs, n.um, "
							+ " ROUND(n.pret_van2,2) as pret_van, "
							+ " ROUND(n.pret_van,2) AS pu_refer, "
							+ " n.tip, "
							+ " n.cod_grupa, "
							+ " n.culoare, "
							+ " n.cantaribil, "
							+ " n.k_tva, "
							+ " n.nefract, "
							+ " n.poz_afis, "
							+ " n.reteta_var "
							+ " FROM gest_nomencla n, gest_nomencla g "
							+ " WHERE n.inactiv=0 "
							+ " AND n.cod_grupa = g.cod "
							+ " AND (" + cdden + ") "
							+ " AND n.pret_van2 <> 0 "
							+ " AND n.pret_van <> 0 "
							+ " AND n.tip != 'G' "
							+ " ORDER BY poz_afis, denumire "
							+ " ";
					break;
			}

			String result = myBiblio.daHTTP_SQL(myCmdSQL);
			if (result != null) {
				JSONObject jsonObj = new JSONObject(result);
				JSONArray array = jsonObj.getJSONArray("recordset");

				// Each row fills the same index in every parallel list, so grid position i maps to
				// row i.
				for (int i = 0; i < array.length(); i++) {
					JSONObject recordLine = array.getJSONObject(i);
					// Cell text is the name, a blank line, then the price rounded half up to two
					// decimals and "lei".
					myNomeList.add(recordLine.getString("denumire").trim()
							+ "\n\n"
							+ BigDecimal.valueOf(
									Double.parseDouble(recordLine
											.getString("pret_van"))).setScale(
									2, BigDecimal.ROUND_HALF_UP).toString()
							+ " lei");
					myNomeDen.add(recordLine.getString("denumire").trim());
					myNomeCod.add((recordLine.getString("cod")));
					myNomeUm.add(recordLine.getString("um").trim());
					myNomeKtva.add(recordLine.getInt("k_tva"));
					myPu.add(BigDecimal.valueOf(
							Double.parseDouble(recordLine.getString("pret_van")))
							.setScale(2, BigDecimal.ROUND_HALF_UP));
					myPu_vanzare.add(BigDecimal.valueOf(
							Double.parseDouble(recordLine
									.getString("pu_refer"))).setScale(2,
							BigDecimal.ROUND_HALF_UP));
					myNomeCuloare.add(Integer.parseInt(recordLine
							.getString("culoare")));
					// The boolean flags are stored as bytes 1 or 0, and the grid click compares
					// them with 1 and 0.
					myNomeCanta.add((byte) (recordLine.getBoolean("cantaribil") ? 1
							: 0));
					myNomeNefract.add((byte) (recordLine.getBoolean("nefract") ? 1
							: 0));
					myNome_reteta_var.add((byte) (recordLine
							.getBoolean("reteta_var") ? 1 : 0));
				}
			} else {
				mesaj("");
				ok = false;
			}

			listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow,
					myNomeList);
			// Product cells show name, price, reference price and colour from the freshly filled
			// lists.
			grdNome.setAdapter(new gridAdapter_produs(this, myNomeDen, myPu,
					myPu_vanzare, myNomeCuloare));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}

		return ok;
	}

	/**
	 * Paints every section button and the search button white and highlights the chosen one in
	 * red. The value 99 stands for search mode: the search bar opens when the box is empty, and
	 * closes with the keyboard hidden otherwise.
	 */
	private void set_cmd_color(int nrSectie) {
		cmd1.setTextColor(Color.WHITE);
		cmd2.setTextColor(Color.WHITE);
		cmd3.setTextColor(Color.WHITE);
		cmd4.setTextColor(Color.WHITE);
		cmd5.setTextColor(Color.WHITE);
		cmd6.setTextColor(Color.WHITE);
		cmdCaut.setTextColor(Color.WHITE);
		top_caut_bar.setVisibility(View.GONE);

		if (nrSectie == 1) {
			cmd1.setTextColor(Color.RED);
		} else if (nrSectie == 2) {
			cmd2.setTextColor(Color.RED);
		} else if (nrSectie == 3) {
			cmd3.setTextColor(Color.RED);
		} else if (nrSectie == 4) {
			cmd4.setTextColor(Color.RED);
		} else if (nrSectie == 5) {
			cmd5.setTextColor(Color.RED);
		} else if (nrSectie == 6) {
			cmd6.setTextColor(Color.RED);
		} else if (nrSectie == 99) {
			if (txtCaut.getText().toString().isEmpty()) {
				top_caut_bar.setVisibility(View.VISIBLE);
				txtCaut.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(txtCaut, InputMethodManager.SHOW_IMPLICIT);
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtCaut.getWindowToken(), 0);
				top_caut_bar.setVisibility(View.GONE);
			}
			// In search mode the red highlight goes to cmdCaut when it is enabled, otherwise to
			// cmdAltele, whose menu holds the search option.
			if (myBiblio.daconfig("BUTON CAUTARE").equalsIgnoreCase("ON")) {
				cmdCaut.setTextColor(Color.RED);
			} else {
				cmdAltele.setTextColor(Color.RED);
			}
		}
		// Every section switch or search toggle shows the add panel and resets the scratch line,
		// so any quantity typed earlier falls back to 1.
		layAdaug.setVisibility(View.VISIBLE);
		reset_vars();

	}

	/**
	 * Clears only quantity, name, code and preparation. cod_gest, prices and um stay, and an empty
	 * code is what makes Adaug_Produs answer "Alegeti un produs !".
	 */
	private void reset_vars() {
		sCantitate = BigDecimal.ONE;
		txtCantitate.setText(String.valueOf(sCantitate));
		rNewPozCom.setCantitate(sCantitate);
		rNewPozCom.setDenumire("");
		rNewPozCom.setCod("");
		rNewPozCom.setPreparare("");
	}



	/**
	 * Counts the order's rows in gest_esalon and deletes the gest_comanda row when there are none,
	 * so an order left without lines does not stay open on the table.
	 */
	private void veri_exist_poz() {
		// verifica daca comanda mai are pozitii
		boolean succes = false;
		int nrPozitii = 0;

		// Up to three tries, but only exceptions cause a retry. A null result ends the method with
		// the connection toast, and the first non-null result breaks the loop even if its
		// recordset is empty.
		for (int i = 0; i <= 2; i++) {
			try {
				String querry = " SELECT count(nr_intpoz) as nrpoze "
						+ " FROM gest_esalon " + " WHERE nr_intern = '"
						+ nr_intern + "'";
				String result = myBiblio.daHTTP_SQL(querry);
				if (result != null) {
					JSONObject jsonObj = new JSONObject(result);
					JSONArray array = jsonObj.getJSONArray("recordset");

					for (int j = 0; j < array.length(); j++) {
						JSONObject recordLine = array.getJSONObject(j);
						nrPozitii = Integer.parseInt(recordLine.getString(
								"nrpoze").trim());
						succes = true;
						break;
					}
					break;
				} else {
					mesaj("");
					return;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}
		}

		// When no count was read, the order is left untouched rather than deleted on a guess.
		if (!succes) {
			mesaj("Nu s-a reusit preluarea numarului de pozitii!");
			return;
		}

		if (nrPozitii == 0) {
			// Sterge si comanda
			try {
				String querry = " DELETE FROM gest_comanda "
						+ " WHERE nr_intern = '" + nr_intern + "'";
				String result = myBiblio.daHTTP_SQL(querry);
				if (result == null) {
					mesaj("");
					return;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Eroare: " + e.getMessage(), Toast.LENGTH_SHORT)
						.show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}
		}
	}

	/**
	 * An empty argument shows the standard no-connection toast; any other text is shown as given.
	 */
	private void mesaj(String myMesaj) {
		if (myMesaj.compareToIgnoreCase("") == 0) {
			Toast.makeText(this, "Nu exista conexiune cu server-ul!",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, myMesaj, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the order to the sections. It checks that the order row still exists, inserts the
	 * unsent lines with state P, marks the order lansat (and LISTP for a proforma), recomputes
	 * suma_docv, then clears the lines and closes the screen.
	 */
	private void list_bon(boolean eProforma) {
		if (!comandaAreNumarIntern(nr_intern)) {
			if (progress != null) {
				progress.dismiss();
			}
			String mesaj = "Nu se poate realiza salvarea comenzii!\n\n"
					+ "Cauză posibilă:\n"
					+ "Masa a fost deschisă simultan pe două dispozitive";
			String sugestie = "Refaceți comanda!";
			MessageDisplayer.displayWarning(this, "Atentie!", mesaj,
					sugestie, "Ok", true, true);
			return;
		}
		// New lines are inserted as P and lines on hold as A become P. The returned success flag
		// is not checked, so the order update below runs either way.
		act_pozi_esalon("P", false);
		String campProforma = "";

		if (eProforma) {
			campProforma = " , cod_stare = 'LISTP' ";
		}

		// Two statements in one call: lansat = 1, optionally with cod_stare LISTP, then suma_docv
		// set to the sum of the order's gest_esalon.suma, or 0 when it has no rows.
		try {
			String myQuerry = " UPDATE gest_comanda "
					+ " SET lansat = 1 "
					+ campProforma
					+ " WHERE nr_intern = '"
					+ nr_intern
					+ "'; "
					+
					// Se actualizeaza suma
					" UPDATE gest_comanda " + " SET suma_docv = "
					+ "coalesce((SELECT SUM(suma) " + "FROM gest_esalon "
					+ "WHERE nr_intern='" + nr_intern + "'), 0) "
					+ "WHERE nr_intern='" + nr_intern + "';";

			String result = myBiblio.daHTTP_SQL(myQuerry);
			// On a null result the screen stays open, but act_pozi_esalon has already marked the
			// device lines with their new state.
			if (result == null) {
				if (progress != null) {
					progress.dismiss();
				}
				return;
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
		// goleste lista pozitiilor
		if (arPozCom != null) {
			if (!arPozCom.isEmpty()) {
				arPozCom.clear();
			}
		}

		// sterge comanda daca nu mai are pozitii
		veri_exist_poz();

		if (progress != null) {
			progress.dismiss();
		}

		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	private void astept_bon() {
		act_pozi_esalon("A", false);

		if (!arPozCom.isEmpty()) {
			arPozCom.clear();
		}
		veri_exist_poz();
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	/**
	 * Adds the scratch line to the order. Normal products must have a code, a non-zero quantity,
	 * no negative quantity and a non-zero price; course markers skip these checks. The line is
	 * copied into a new pozcom, so later edits to rNewPozCom do not change it.
	 */
	private void Adaug_Produs(int pos) {
		if (!rNewPozCom.getCod().equalsIgnoreCase("FELP1")
				&& !rNewPozCom.getCod().equalsIgnoreCase("FELP2")
				&& !rNewPozCom.getCod().equalsIgnoreCase("FELP3")) {
			if (txtCantitate.getText().toString().equalsIgnoreCase("")) {
				txtCantitate.setText("0");
			}
			if (rNewPozCom.getCod().isEmpty()
					|| rNewPozCom.getCod().equalsIgnoreCase("")) {
				Toast.makeText(getApplicationContext(), "Alegeti un produs !",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (rNewPozCom.getCantitate().compareTo(BigDecimal.ZERO) == 0) {
				Toast.makeText(getApplicationContext(),
						"Introduceti cantitatea !", Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (rNewPozCom.getCantitate().compareTo(BigDecimal.ZERO) < 0) {
				Toast.makeText(getApplicationContext(),
						"Nu se permit stornari de pe dispozitivul mobil !",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (rNewPozCom.getPu().compareTo(BigDecimal.ZERO) == 0) {
				Toast.makeText(getApplicationContext(),
						"Introduceti pretul de vanzare !",
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		pozcom rAddPozCom = new pozcom();
		rAddPozCom.cantitate = rNewPozCom.getCantitate();
		rAddPozCom.cod = rNewPozCom.getCod();
		rAddPozCom.denumire = rNewPozCom.getDenumire();
		rAddPozCom.cod_gest = rNewPozCom.getCod_gest();
		rAddPozCom.cod_produs = rNewPozCom.getCod_produs();
		rAddPozCom.den_gest = rNewPozCom.getDen_gest();
		rAddPozCom.nr_intpoz = rNewPozCom.getNr_intpoz();
		rAddPozCom.nr_bon = rNewPozCom.getNr_bon();
		rAddPozCom.poz = rNewPozCom.getPoz();
		rAddPozCom.procent = rNewPozCom.getProcent();
		rAddPozCom.pu = rNewPozCom.getPu();
		rAddPozCom.pu_vanzare = rNewPozCom.getPu_vanzare();
		rAddPozCom.standard = rNewPozCom.getStandard();
		// An empty stare_prod marks the line as not yet sent; act_pozi_esalon inserts it and sets
		// the state.
		rAddPozCom.stare_prod = "";
		rAddPozCom.tip = rNewPozCom.getTip();
		rAddPozCom.um = rNewPozCom.getUm();
		rAddPozCom.k_tva = rNewPozCom.getK_tva();
		rAddPozCom.preparare = rNewPozCom.getPreparare().trim();
		rAddPozCom.obspoz = "";
		rAddPozCom.setRetetaVar(rNewPozCom.isRetetaVar);

		// cod_gest found for the product or its group wins over the section's value; an empty
		// answer keeps the section's cod_gest.
		String mycodg = da_cod_gest_produs(rAddPozCom.cod);

		if (!mycodg.trim().equalsIgnoreCase("")) {
			rAddPozCom.cod_gest = mycodg;
		}
		if (!rNewPozCom.getCod().equalsIgnoreCase("FELP1")
				&& !rNewPozCom.getCod().equalsIgnoreCase("FELP2")
				&& !rNewPozCom.getCod().equalsIgnoreCase("FELP3")) {
			// A product that is not weighed merges into the last line when the code matches
			// case-insensitively, pu is the identical BigDecimal reference, both quantities are
			// whole and the last line is not a variable recipe. A last line of 2 plus a new 1
			// becomes 3; weighed products and markers always get a new line.
			if (myNomeCanta.get(pos) == 0) {
				if (arPozCom.size() > 0) {
					int i = arPozCom.size() - 1;
					pozcom ultimulProdusAdaugat = arPozCom.get(i);
					BigDecimal cantitate = rNewPozCom.getCantitate();
					BigDecimal cantitate1 = ultimulProdusAdaugat.getCantitate();
					// se concateneaza cantitatea
					if (ultimulProdusAdaugat.getCod().equalsIgnoreCase(
							rAddPozCom.getCod())
							&& ultimulProdusAdaugat.getPu() == rAddPozCom.getPu()
							&& cantitate.remainder(BigDecimal.ONE).compareTo(
									BigDecimal.ZERO) == 0
							&& cantitate1.remainder(BigDecimal.ONE).compareTo(
									BigDecimal.ZERO) == 0
							&& !ultimulProdusAdaugat.isRetetaVar()) {
						BigDecimal k = ultimulProdusAdaugat.getCantitate();
						arPozCom.get(i).setCantitate(k.add(cantitate));
					} else {
						arPozCom.add(rAddPozCom);
					}
				} else {
					arPozCom.add(rAddPozCom);
				}
			} else {
				arPozCom.add(rAddPozCom);
			}
		} else {
			arPozCom.add(rAddPozCom);
		}

		// The newest line becomes the selection, whether it was appended or merged into.
		pozSelectat = arPozCom.size() - 1;
		reset_vars();
		setTitle("Total: " + calculTotal().toString() + " lei (masa " + nrMasa
				+ " - " + Biblio.getOapplic_username().trim() + ")");
		layAdaug.setVisibility(View.VISIBLE);

		afis_lista();
	}

	/**
	 * Builds one batch for the whole order and sends it in a single call. Unsent lines are
	 * inserted with stare_prod; variable-recipe ingredients are inserted; lines on hold become P
	 * when stare_prod is P; while la pachet, every line's k_tva_poz is rewritten. Returns true
	 * only when the call answered and, if asked, the server sums match.
	 */
	private boolean act_pozi_esalon( String stare_prod, boolean cuVerificareSumeDB) {
		boolean returnValue = false;
		String myQuerry = "";
		String myQuerryTva = " ";
		String myQuerryRetetaVar =" ";
		String myQuerryPrincipal =" ";
		String myQuerryStare =" ";
		for (int i = 0; i < arPozCom.size(); i++) {
			//primul caz cel in care stareprod = null => inseamna ca nu sunt in baza de date    
			String mystare =  arPozCom.get(i).getStare_prod();
			// Only lines never sent are inserted. A line also needs a code, a name and a cod_gest;
			// one lacking any of them is skipped silently.
			if (mystare ==  null || mystare.trim().equalsIgnoreCase("")) {  
			//pozitiile care nu se afla in baza de date 
			//daca codul, numele,codul de gestiune sunt nule asercul nu mai este efectuat, dar se continua cu urmatoarea linie din tabel  
				if ((arPozCom.get(i).getCod() != null && (!arPozCom.get(i).getCod().equalsIgnoreCase(""))) 
								                                     &&
					(arPozCom.get(i).getDenumire() != null && (!arPozCom.get(i).getDenumire().equalsIgnoreCase("")))	
												                         &&					
					(arPozCom.get(i).getCod_gest() != null && (!arPozCom.get(i).getCod_gest().equalsIgnoreCase("")))) {
					pozcom rUpdPozCom = arPozCom.get(i);
				    //pun stare_prod
					rUpdPozCom.setStare_prod(stare_prod);	
					// Each inserted line gets a new nr_intpoz from da_urmat. Later updates, recipe
					// rows, storno lookups and transfers find the line by this value.
					rUpdPozCom.setNr_intpoz(myBiblio.da_urmat(this));				
				    // DISCN and ADAON lines are inserted with state C whatever stare_prod was
				    // passed.
				    if(arPozCom.get(i).getCod().equalsIgnoreCase("DISCN")  || arPozCom.get(i).getCod().equalsIgnoreCase("ADAON") ){
				    	//discountul si adaosul primesc direct starea C
				    	rUpdPozCom.setStare_prod("C");
				    }
				    arPozCom.set(i, rUpdPozCom); //se modifica lista
					try {					
						// suma is quantity × pu rounded half up to two decimals, e.g. 3 × 4.335 =
						// 13.005, which gives 13.01.
						BigDecimal mySuma =	arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP) ;

                        // pregatesc inserarea pozitiei
						int poz= i+1;

						// poz is the 1-based position in arPozCom. obspoz carries the preparation
						// text after the prefix "PREPARARE:", with single quotes doubled.
						myQuerry = "INSERT INTO gest_esalon " +
								" (nr_intern, cod, cod_gest, cantitate, suma, " +
								" pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, k_tva_poz) " +
								" VALUES " +
								"('"+ nr_intern+ "', '"
								+ arPozCom.get(i).getCod() + "', '"
								+ arPozCom.get(i).getCod_gest() + "', "
								+ arPozCom.get(i).getCantitate() + ", "
								+ mySuma  + ", "
								+ arPozCom.get(i).getPu_vanzare() + ", '"
								+ arPozCom.get(i).getNr_intpoz() + "', '"
								+ arPozCom.get(i).getStare_prod() + "', "
								+ "'PREPARARE:"+arPozCom.get(i).getPreparare().trim().replace("'", "''") + "', "

								+ "  " + poz + ",  "+ arPozCom.get(i).getK_tva()+" ); ";
						myQuerryPrincipal = myQuerryPrincipal + myQuerry ;
					} catch (Exception e) {
						e.printStackTrace();
						Log.v("Error connection", "" + e.getMessage());
					}
				}
				// For unsent variable-recipe lines, each ingredient becomes a gest_retet_v row
				// linked to the parent through its nr_intpoz and given its own nr_intret from
				// da_urmat.
				if (arPozCom.get(i).isRetetaVar() == true) {
					// caz liniile de reteta variabila
					// scrie reteta variabila
						for (int j = 0; j <  arPozCom.get(i).produseRetetaList.size(); j++) {
							myQuerry =   " INSERT INTO gest_retet_v" +
									" (cod_gest,  nr_intern,  nr_intpoz,  cantitate,  pu,  nr_intret,  cod_ing,  id_etapa)" +
									" VALUES("+
									"  '"+arPozCom.get(i).produseRetetaList.get(j).getCod_gest() +"',  "+
									"'"+nr_intern +"',  "+
									"'"+arPozCom.get(i).getNr_intpoz()+"',  "+
									arPozCom.get(i).produseRetetaList.get(j).getCantitate()+",  "+
									arPozCom.get(i).produseRetetaList.get(j).getPu_vanzare()+",  "+
									"'"+myBiblio.da_urmat(this)+"',  "+
									"'"+arPozCom.get(i).produseRetetaList.get(j).getCod()+"',  "+
									"'"+arPozCom.get(i).produseRetetaList.get(j).getIdEtapa()   +"'); ";
							myQuerryRetetaVar = myQuerryRetetaVar + myQuerry ;
                    }//se parcurg produsele din reteta variabila
				}//se verifica daca reteta este de tipul variabil

			}// cazul unei pozitii noi in comanda

			// se merge mai departe, cazul A s-a transfomat in P
			if (mystare.trim().equalsIgnoreCase("A") && stare_prod.equalsIgnoreCase("P")) {
				
				// A line on hold (A) sent as P keeps its nr_intpoz; only its state changes,
				// through an UPDATE keyed by order and nr_intpoz.
				if ((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase(""))
						&& 
					(arPozCom.get(i).getDenumire() != null && (!arPozCom.get(i).getDenumire().equalsIgnoreCase("")))
								&&
					(arPozCom.get(i).getCod_gest() != null && (!arPozCom.get(i).getCod_gest().equalsIgnoreCase("")))) {
				    pozcom rUpdPozCom = arPozCom.get(i);
					rUpdPozCom.setStare_prod(stare_prod);
					 if(arPozCom.get(i).getCod().equalsIgnoreCase("DISCN") || arPozCom.get(i).getCod().equalsIgnoreCase("ADAON") ){
					    	//discountul si adaosul primesc direct starea C
					    	rUpdPozCom.setStare_prod("C");
					    }
				    arPozCom.set(i, rUpdPozCom); //se modifica lista
					try {
						// se prepara pt nota de plata - update la poz comenzi
						myQuerry = "UPDATE gest_esalon " + " SET stare_prod =  '" + arPozCom.get(i).getStare_prod()
								+ "' " + " WHERE nr_intern = '" + nr_intern + "' "
																 + " \t\tAND nr_intpoz = '"
								+ arPozCom.get(i).getNr_intpoz() + "'; ";
						myQuerryStare = myQuerryStare + myQuerry;
					} catch (Exception e) {
						e.printStackTrace();
						Log.v("Error connection", "" + e.getMessage());
					}
				}
			}
			
			//setez si tva_k in poz comenzi
			if(laPachet){
				// While la pachet, each line's current k_tva is written to k_tva_poz, including
				// lines sent earlier.
				try {
					myQuerry = " UPDATE gest_esalon " + " SET k_tva_poz =  " + arPozCom.get(i).getK_tva()
							+ " WHERE nr_intern = '" + nr_intern + "' "
							                                 + " \t\tAND nr_intpoz = '"
							+ arPozCom.get(i).getNr_intpoz() + "'  ";
					myQuerryTva = myQuerryTva + myQuerry;
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("Error connection", "" + e.getMessage());
				}
			}
			
		}// for

		// Batch order: inserts, then recipe rows, then state updates, then the tax updates.
		String allQuerry = myQuerryPrincipal +  myQuerryRetetaVar + myQuerryStare ;

		// daca s-au actualizat cotele tva, comanda se marcheaza la pachet
		if( myQuerryTva.length()>10){
		// myQuerryTva starts as a single space, so a length over 10 means at least one UPDATE was
		// appended; only then is the order flagged la_pachet.
		String querryLaPachet =" UPDATE gest_comanda set la_pachet=1 WHERE nr_intern='"+nr_intern+"'";
		allQuerry =allQuerry +	myQuerryTva + querryLaPachet ;
		}else
  		{
		allQuerry =allQuerry +	myQuerryTva ;
		}
		
		// The device lines already carry their new states and nr_intpoz values before this call,
		// so a null result leaves them changed while the server may not be.
		String result = myBiblio.daHTTP_SQL(allQuerry);
		if (result != null) {

			// verificam ca suma date sa corespunda cu cea din baza de date
			if (cuVerificareSumeDB) {
				// A mismatch between the device totals and the server's sums returns false after
				// showing the possible causes, and myNotaPlataFin then refuses to close the bill.
				if (verificareSumeComandaCuBazaDeDate() == false) {
					String mesajEroare = "Generarea notei de plată a eșuat!";
					mesajEroare += "\nCauze posibile: ";
					mesajEroare += "\n -> s-au realizat între timp transferuri pe această masă ";
					mesajEroare += "\n -> conexiunea la internet a fost întreruptă ";
					mesajEroare += "\n -> sumele și cantitățile din comandă nu corespund ";
					mesajEroare += "\n\n Sugestie: ieșiți și reintrați pe masa curentă. ";
					MessageDisplayer.displayMessage(this, "Atentie!", mesajEroare, "Ok");
					returnValue = false;
				} else
					returnValue = true;
			} else
				returnValue = true;
		}
		return returnValue;
	}

    /**
     * Sums round(qty × pu, 2) over lines that have a code, a name and a cod_gest. For example, 2 ×
     * 7.50 and 1 × 3.333 give 15.00 + 3.33 = 18.33. An absent list gives 0.
     */
    private  BigDecimal calculTotal(){
        BigDecimal myTotal = new BigDecimal(0);
        if(arPozCom != null ){
            for (int i = 0; i < arPozCom.size(); i++) {
                if( (arPozCom.get(i).getCod() != null && (!arPozCom.get(i).getCod().equalsIgnoreCase("")))
                                &&
                        (arPozCom.get(i).getDenumire() != null && (!arPozCom.get(i).getDenumire().equalsIgnoreCase("")))
                                &&
                        (arPozCom.get(i).getCod_gest() != null && (!arPozCom.get(i).getCod_gest().equalsIgnoreCase("")))  ){
                    BigDecimal mySuma =	arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP) ;
                    myTotal=myTotal.add(mySuma);
                }}}
        return  myTotal;
    }

    /**
     * Same sum as calculTotal but skips lines flagged fDiscount, which discount() sets from
     * e_prod_fara_discount; this is the base the discount dialog shows.
     */
    private BigDecimal calculTotalptDiscount(){
        BigDecimal myTotal = new BigDecimal(0);
        if(arPozCom != null ){
            for (int i = 0; i < arPozCom.size(); i++) {
                if( (arPozCom.get(i).getCod() != null && (!arPozCom.get(i).getCod().equalsIgnoreCase("")))
                        &&
                        (arPozCom.get(i).getDenumire() != null && (!arPozCom.get(i).getDenumire().equalsIgnoreCase("")))
                        &&
                        (arPozCom.get(i).getCod_gest() != null && (!arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) &&  !arPozCom.get(i).isfDiscount()  ){
                    BigDecimal mySuma =	arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP) ;
                    myTotal=myTotal.add(mySuma);
                }}}
        return  myTotal;
    }

    /**
     * Sums the paid quantities only: a line of 3 × 10.00 with 1 paid adds 10.00. Used as the
     * amount of a partial bill.
     */
    private  BigDecimal calculTotalNotaPartiala(){
        BigDecimal myTotal = new BigDecimal(0);
        if(arPozCom != null ){
            for (int i = 0; i < arPozCom.size(); i++) {
                if( (arPozCom.get(i).getCod() != null && (!arPozCom.get(i).getCod().equalsIgnoreCase("")))
                        &&
                        (arPozCom.get(i).getDenumire() != null && (!arPozCom.get(i).getDenumire().equalsIgnoreCase("")))
                        &&
                        (arPozCom.get(i).getCod_gest() != null && (!arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) ){
                    BigDecimal mySuma =	arPozCom.get(i).getCantitatePlatita().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP) ;
                    myTotal=myTotal.add(mySuma);
                }}}
        return  myTotal;
    }


	private void insertPreparare() {
		// The preparation text can be set only on a selected line that was never sent. The typed
		// text passes through m_Preparare to insertModPrep.
		if (pozSelectat == -1) {
			Toast.makeText(getApplicationContext(), "Alegeti o pozitie din lista.", Toast.LENGTH_LONG).show();
		} else {
			// verificam ca produsul sa nu fi fost deja bonat
			if (arPozCom.get(pozSelectat).getStare_prod().isEmpty() == false) {
				Toast.makeText(getApplicationContext(),
						"Nu se permite introducerea modului de preparare deoarece produsul a fost bonat!",
						Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Mod preparare");

				final EditText input = new EditText(this);

				input.setInputType(InputType.TYPE_CLASS_TEXT);
				builder.setView(input);

				builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_Preparare = input.getText().toString();
						insertModPrep();
					}
				});
				builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						cmdPreparare.setVisibility(View.GONE);
					}
				});
				builder.show();
			}
		}
	}

	private void insertModPrep() {
		if (pozSelectat == -1) {
			Toast.makeText(getApplicationContext(), "Alegeti o pozitie din lista.", Toast.LENGTH_LONG).show();
		} else {
			// verificam ca produsul sa nu fi fost deja bonat
			if (arPozCom.get(pozSelectat).getStare_prod().isEmpty() == true) {
				// The state is checked again because the dialog stays open while the line could
				// change. The selection is cleared after saving, so a new row must be tapped
				// before the next edit.
				arPozCom.get(pozSelectat).setPreparare(m_Preparare);
				cmdSterg.setVisibility(View.GONE);
				pozSelectat = -1;
				afis_lista();

				setTitle("Total: " + calculTotal().toString() + " lei (masa: " + nrMasa.trim() + " - "
						+ Biblio.getOapplic_username().trim() + ")");

	            cmdPreparare.setVisibility(View.GONE);	


			} else {
				Toast.makeText(getApplicationContext(),
						"Nu se permite introducerea modului de preparare deoarece produsul a fost bonat.",
						Toast.LENGTH_LONG).show();
				cmdPreparare.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the product's own cod_gest, or its group's cod_gest when the product's is blank. A
	 * failed call or no matching row returns an empty string, which leaves the caller's value
	 * unchanged.
	 */
	private String da_cod_gest_produs(String mycod) {
		String myCod_gest = "";
		String mygrCod_gest = "";
		try {
			
			String querry = " SELECT n.cod_gest " +
					" ,gr.cod_gest as grcod_gest " +
					" FROM gest_nomencla n " +
					" \t, gest_nomencla gr " +
					" WHERE n.cod_grupa = gr.cod " +
					" \tAND n.cod = " +" '"+mycod+"'" ;
			
			String result = myBiblio.daHTTP_SQL(querry);
			if (result == null) {
				mesaj("");
				return "";
			}
			JSONObject jsonObject = new JSONObject(result);
			JSONArray array = jsonObject.getJSONArray("recordset");

			// se foloseste doar prima inregistrare
			if (array.length() > 0) {
				JSONObject recordLine = array.getJSONObject(0);
				myCod_gest = recordLine.getString("cod_gest");
				mygrCod_gest = recordLine.getString("grcod_gest");

			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
		if (myCod_gest.trim().equalsIgnoreCase("")) {
			myCod_gest = mygrCod_gest;
		}
		return myCod_gest;
	}

	/**
	 * Closes the bill. For a partial payment it first moves the paid quantities to a new order and
	 * works on that order. It then sends pending lines, reads the server time, writes the payment
	 * split, closes the order with LISTB, cleans up and unlocks the table. A failed send leaves
	 * everything open with "Reemiteti nota de plata!".
	 */
	private void myNotaPlataFin(final Integer myId_plata, final String mySuma_alta, final String myCod_parten,
								final String myObiect, boolean cuVerificareSumeDB) {

		String auxnr_intern = nr_intern;
		// When insereazaComandaPlatita cannot create the new order, myNr_intern_masanoua stays
		// empty and nothing is billed.
		if (isPartiala) {
			insereazaComandaPlatita();
			if (myNr_intern_masanoua.contentEquals("")) {
				return;
			}
			auxnr_intern = myNr_intern_masanoua;
		}
		if (act_pozi_esalon("P", cuVerificareSumeDB)) {

			String suma = mySuma_alta;
			// An empty other-amount is written as 0.00, since suma_doc goes into the SQL unquoted.
			if (suma.compareToIgnoreCase("") == 0) {
				suma = "0.00";
			}

			Time ttimecom = null;

			// Closing time is the server's time, not the device's, read from getdate().
			String myQuerryDatacom = " SELECT getdate() AS mytime ";

			try {
				String s = myBiblio.daHTTP_SQL(myQuerryDatacom);
				if (s == null) {
					mesaj("");
					return;
				}
				JSONObject jsonObject = new JSONObject(s);
				JSONArray array = jsonObject.getJSONArray("recordset");

				String strDatacom;
				for (int i = 0; i < 1; i++) {
					JSONObject recordLine = array.getJSONObject(i);
					strDatacom = recordLine.getString("mytime");

					Date.valueOf(strDatacom.substring(0, 10));
					// The server time text is expected as "yyyy-MM-dd HH:mm:ss..." so characters
					// 11 to 18 give the HH:mm:ss part for oraf.
					String time = strDatacom.substring(11, 19);
					ttimecom = Time.valueOf(time);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String querry = "  UPDATE gest_comanda " + " SET lansat = 1 " + " WHERE nr_intern = '" + auxnr_intern
						+ "'";

				String result = myBiblio.daHTTP_SQL(querry);
				if (result == null) {
					mesaj("");
					return;
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}

			// insereaza sume cu multipla plata
			try {
				// The payment split is replaced rather than added to: the order's gest_complata
				// rows are deleted, then one row is inserted per index of Biblio.myPublicId_plata,
				// with the amount at the same index of Biblio.myPublicSuma_plata, so both lists
				// must be the same length.
				String querry = " DELETE from gest_complata WHERE nr_intern=" + "'" + auxnr_intern + "' ; ";
				for (int i = 0; i <Biblio. myPublicId_plata.size(); i++) {

					querry = querry + "INSERT into gest_complata (idplata, nr_intern, suma_plata) VALUES ("
							+ String.valueOf(Biblio.myPublicId_plata.get(i)) + ", '" + auxnr_intern + "', "
							+ String.valueOf(Biblio.myPublicSuma_plata.get(i)) + "); ";

				}
				String result = myBiblio.daHTTP_SQL(querry);
				if (result == null) {
					mesaj("");
					return;
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}

			// se inchide comanda cu datele platii

			try {
				// Closes the order: state LISTB, payment id, amount, inchis 1, closing time,
				// partner and obiect, all in one update.
				String querry = " UPDATE gest_comanda " + " SET cod_stare  = 'LISTB' " + "     , idplata =  "
						+ myId_plata.toString() + "     , suma_doc = " + suma + "     , inchis = 1 "
						+ "     , oraf = '" + ttimecom + "' " + "     , part_crean = '" + myCod_parten + "' "
						+ "     , obiect = '" + myObiect + "' " + " WHERE nr_intern = '" + auxnr_intern + "'";
				String result = myBiblio.daHTTP_SQL(querry);
				if (result == null) {
					mesaj("");
					return;
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}

			// Checks the original order. After a partial payment that moved every line away, it
			// has no rows left and is deleted here.
			veri_exist_poz();
			// Unlocks the table now; finish() sends the same unlock again when the screen closes.
			String myLockUpd =" Update gest_masa set islock=0 where numar=" + Biblio.sqlval(nrMasa) + " ;";
			String result = myBiblio.daHTTP_SQL(myLockUpd);
			if (result == null) {
				mesaj("");
				return;
			}
			if (isPartiala) {
				
				// The journal lists each line of Biblio.copyArPozCom with a non-zero paid
				// quantity: name padded to 29 characters, quantity to 11, then the paid value.
				String lansat =" Update gest_comanda set lansat=1 where nr_intern='"+auxnr_intern+"' ;";
				result = myBiblio.daHTTP_SQL(lansat);
				if (result == null) {
					mesaj("");
					return;
				}
                myBiblio.scrieJurnal("----------------------------------------------------------------------");
				myBiblio.scrieJurnal("Nota partiala: de pe masa " + nrMasa + " pe masa " + nrMasa + "  , Masa " + nrMasa
						+ " , " + Biblio.getOapplic_username());
				myBiblio.scrieJurnal("Produs transferat             Cant.       Valoare");
				
				  for (int i = 0; i <  Biblio.copyArPozCom.size(); i++) {
				  if(Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(new
				  BigDecimal(0)) != 0) { myBiblio.scrieJurnal(myBiblio.fillSpace(
				  Biblio.copyArPozCom.get(i).getDenumire().trim(), 29) + " " +
				  myBiblio.fillSpace( Biblio.copyArPozCom.get(i).getCantitatePlatita()
				  .setScale(2,BigDecimal.ROUND_HALF_UP).toString(), 11) + " " +
				  Biblio.copyArPozCom.get(i).getCantitatePlatita()
				  .multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2,
				  BigDecimal.ROUND_HALF_UP)); } }				 				
				myBiblio.scrieJurnal("Nota partiala finalizata.");
                myBiblio.scrieJurnal("----------------------------------------------------------------------");
			}
			
			// daca se ajunge pana aici inseamna ca totul a mers bine si se
			// inchide ecranul
			if (arPozCom.isEmpty() == false) {
				arPozCom.clear();

			}
			// isPartiala is reset before closing so the next bill from this screen is not treated
			// as partial.
			isPartiala = false;
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, returnIntent);
			finish();

		} else {
			mesaj("Reemiteti nota de plata!");
		}
	}

	/**
	 * Loads the tables that can receive this order, skipping plans named in "PLANURI FARA
	 * TRANSFERURI" and the current table. It then shows them through creeazaListaMeseGoale; op 0
	 * means a full transfer and op 1 a partial one.
	 */
	private void get_mese(int op) {

		String guerryString;

		String cdFaraPlanurile = "";

		// Builds " AND m.nrplan NOT IN (a,b) " from the comma list, each item through
		// Biblio.sqlval; removeLastChar drops the trailing comma.
		if (!myBiblio.daconfig("PLANURI FARA TRANSFERURI").isEmpty()) {

			List<String> planuri_fara_transferuri =
					Arrays.asList(myBiblio.daconfig("PLANURI FARA TRANSFERURI").split("\\s*,\\s*"));

			cdFaraPlanurile = " AND m.nrplan NOT IN (";

			for(String plan : planuri_fara_transferuri) {

				cdFaraPlanurile = cdFaraPlanurile + Biblio.sqlval(plan) + ",";
			}

			cdFaraPlanurile = Biblio.removeLastChar(cdFaraPlanurile) + ") ";
		}


		// The first part returns tables with an open order, labelled occupied and carrying inchis
		// 0. The UNION ALL part returns every other table with inchis 1. Objects of tipobj 'P' are
		// excluded from both parts.
		guerryString = "SELECT " + " c.nr_masa AS numar," + "  (case when c.inchis=1 then SPACE(7) else 'Ocupat' end) as stare,"
				+ "  c.inchis," + "  c.cod_ospata, c.nr_intern " + " , m.ptop, m.pleft " +
				" , m.lungime, m.marime "+
				" , m.tipobj "
				+ " , u.culoare "
				+ " FROM gest_masa m, gest_comanda c,   " +
				" adminsl..gene_user u " +
				" WHERE c.nr_masa = m.numar " + " AND c.inchis = 0 " + " AND m.tipobj != 'P' " + " AND c.cod_ospata = u.iduser "
				+ cdFaraPlanurile +
				" UNION ALL "
				+ " SELECT "
				+ " m.numar,"
				+ "  SPACE(7) as stare,"
				+ "  CAST((1) AS bit) as inchis,"
				+ "  0 as cod_ospata,"
				+ "  space(10) as nr_intern "
				+ " , m.ptop, m.pleft " +
				" , m.lungime, m.marime "+
				" , m.tipobj "+
				" , 0 as culoare "
				+ " FROM gest_masa m "
				+ " WHERE  m.tipobj != 'P' "
				+ cdFaraPlanurile
				+ " AND m.numar NOT IN (SELECT "
				+ " c.nr_masa AS numar "
				+ " FROM gest_comanda c, gest_masa m " 
				+ " WHERE c.nr_masa = m.numar "
				+ " AND c.inchis = 0 "
				+ " AND m.tipobj != 'P' "
				+ ") "
				+ " ORDER BY nr_masa ";

		try {

			String result = myBiblio.daHTTP_SQL(guerryString);
			if (result == null) {
				mesaj("");
				return;
			}
			JSONObject jsonObject = new JSONObject(result);

			myNr_meseList.clear();
			myOcupat_meseList.clear();
			JSONArray array = jsonObject.getJSONArray("recordset");

			for (int i = 0; i < array.length(); i++) {

				JSONObject recordLine = array.getJSONObject(i);

				// Both operations build the same list: the current table is skipped, free tables
				// keep their plain number, and occupied ones get the suffix "    Ocupata".
				if (op == 0 && recordLine.getString("numar").trim().compareTo(nrMasa) != 0) {
					myOcupat_meseList.add(recordLine.getBoolean("inchis"));
					if (recordLine.getBoolean("inchis") == true) {
						myNr_meseList.add(recordLine.getString("numar").trim());
					} else {
						myNr_meseList.add(recordLine.getString("numar").trim() + "    Ocupata");
					}
				}
				if (op  == 1 && recordLine.getString("numar").trim().compareTo(nrMasa) !=  0) {
	                myOcupat_meseList.add(recordLine.getBoolean("inchis")); 
	                if(recordLine.getBoolean("inchis") == true){ 
	                 myNr_meseList.add(recordLine.getString("numar").trim());
	                 } 
	                else{
	                myNr_meseList.add(recordLine.getString("numar").trim()+"    Ocupata"); 
	                }	
				}

			}

			// No dialog opens when there is no other table.
			if (myNr_meseList.size() > 0) {
				creeazaListaMeseGoale(op);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

//	********************************************************************
// creeaza lista de mese ne-ocupate
//	********************************************************************
    private void creeazaListaMeseGoale(final int op) {
        // Shows the table list and runs the transfer for the picked table. A free table takes the
        // order directly. An occupied one receives the lines into its own order, and when that
        // table belongs to another waiter, that waiter's password is required first.
        CharSequence[] mese = myNr_meseList.toArray(new CharSequence[myNr_meseList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selectati masa");


        builder.setItems(mese, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                switch (op) {

                    case 0:    //transfer masa

                        if (myOcupat_meseList.get(which) == false) {
                            // Occupied labels carry a suffix, so the table number is read from the
                            // first four characters, trimmed; "12    Ocupata" gives 12. This
                            // relies on table numbers of at most four characters.
                            String myCond = " nr_masa='" + myNr_meseList.get(which).substring(0,4).trim() + "' AND inchis = 0";

                            final String local_codOsp = myBiblio.dacSQL("gest_comanda", "cod_ospata", myCond);
                            final String local_nr_intern = myBiblio.dacSQL("gest_comanda", "nr_intern", myCond);

                            final int which_anterior = which;


                            // The waiter codes are compared as numbers, so a matching waiter skips
                            // the password step.
                            if (BigDecimal.valueOf(Double.parseDouble(local_codOsp)).compareTo(Biblio.getOapplic_iduser()) != 0) {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                    builder.setTitle("Parola");
                                    View viewInflated = LayoutInflater.from(sconsum2.this).inflate(R.layout.parola_transfer, (ViewGroup) findViewById(android.R.id.content), false);
                                    final EditText editTextPass = (EditText) viewInflated.findViewById(R.id.editTextPass);
                                    final TextView textViewDenUser = (TextView) viewInflated.findViewById(R.id.textViewDenUser);
                                    // The occupying waiter's name, first password and second
                                    // password are found at the index of the waiter's id in
                                    // Biblio.myidList; myuseriList, mypassList and mypassList2 are
                                    // read at that same index.
                                    textViewDenUser.setText(Biblio.myuseriList.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))));
                                    builder.setView(viewInflated);

                                    // Set up the buttons
                                    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {


                                            final String myInputPass = editTextPass.getText().toString().trim();
                                            String myDecodePass = myBiblio.decode(Biblio.mypassList.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))));
                                            boolean myPassOk = false;

                                            // The trimmed input is compared case-insensitively
                                            // with the decoded first password, and then with the
                                            // decoded second password when one is stored.
                                            if (myInputPass.equalsIgnoreCase(myDecodePass)) {
                                                myPassOk = true;
                                            }

                                            if (!myPassOk && Biblio.mypassList2.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))) != null) {
                                                myDecodePass = myBiblio.decode(Biblio.mypassList2.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))));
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

                                                                // Full transfer to an occupied table: this order's
                                                                // lines move to that table's open order, whose
                                                                // nr_intern was read before the dialog opened.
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

                                            // A free table's label has no suffix, so the whole
                                            // label is the new table number.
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
                        // Partial transfer: the label is kept in myNr_masa_transfer for
                        // insereazaComandaNoua.
                        myNr_masa_transfer = myNr_meseList.get(which);

                        // Moving lines onto an occupied table always asks for that table's
                        // waiter's password, even when it is the current user.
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

                                        if (!myPassOk && Biblio.mypassList2.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))) != null) {
                                            myDecodePass = myBiblio.decode(Biblio.mypassList2.get((Biblio.myidList.indexOf((BigDecimal.valueOf(Double.parseDouble(local_codOsp)))))));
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
        // A free target changes only the order's nr_masa; the lines stay under nr_intern. An
        // occupied target re-keys all of this order's lines to the target's nr_intern and deletes
        // this order row in the same batch, merging the two orders. Either way the device list is
        // cleared and the screen closes.
        String guerryString;
        if (ocupata == false) {
            guerryString = "UPDATE gest_comanda SET nr_masa ='" + nNr_masa + "' " + "WHERE nr_intern = '" + nr_intern + "'";
            String result = myBiblio.daHTTP_SQL(guerryString);

            if (result == null) {
                mesaj("");
            } else {
                myBiblio.scrieJurnal("Transfer comanda: de pe masa " + nrMasa + " pe masa libera " + nNr_masa + " , Masa " + nrMasa + " , " + Biblio.getOapplic_username());

                arPozCom.clear();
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
                arPozCom.clear();
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        }
    }


    /**
     * Creates a new order that is already closed on the same table and moves into it the
     * quantities marked as paid in Biblio.copyArPozCom. Fully paid lines move as they are; partly
     * paid lines are split between the two orders. myNotaPlataFin then bills the new order.
     */
    private void insereazaComandaPlatita() { //platita la ldataoras / comanda noua (se sterge pozitia din cea veche)
        myNr_intern_masanoua = myBiblio.da_urmat(this);
        if (myNr_intern_masanoua.contentEquals("")) {
            return;
        }

        Date datacom = null;
        Time ttimecom = null;

        //ldataoras
        String myQuerryDatacom = " SELECT getdate() AS mytime ";

        // The server's date and time become the new order's data and ora.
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

        // The order is created with inchis 1 and the current user as cod_ospata; id_aplicat is AN.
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
                    // A fully paid line is moved by changing its nr_intern, keyed by code and
                    // nr_intpoz.
                    myQuerrymodificCodComanda += "UPDATE gest_esalon SET nr_intern = '" +
                            myNr_intern_masanoua + "' WHERE nr_intern='" + nr_intern + "' AND cod='"
                            + Biblio.copyArPozCom.get(i).getCod() + "' AND nr_intpoz=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz()) + " ";
                } else {
                    // A partly paid line is split. For a line of 3 at 10.00 with 1 paid, the new
                    // order gets a row of 1 at 10.00 with a new nr_intpoz, and the old row becomes
                    // 2 with suma 20.00.
                    final BigDecimal mySuma = Biblio.copyArPozCom.get(i).getCantitatePlatita().multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                    final BigDecimal mySumaramasa = (Biblio.copyArPozCom.get(i).getCantitate().subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita())).multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);

                    myQuerrymodificCodComanda += "INSERT INTO gest_esalon  (nr_intern, cod, cod_gest, cantitate, suma,  pu_vanzare, nr_intpoz, stare_prod, obspoz, poz) " +
                            " VALUES ('" + myNr_intern_masanoua + "', '" + sconsum2.arPozCom.get(i).getCod() + "', '" + sconsum2.arPozCom.get(i).getCod_gest() + "', " +
                            Biblio.copyArPozCom.get(i).getCantitatePlatita() + ", " + mySuma + ", " + Biblio.copyArPozCom.get(i).getPu_vanzare() + ", '" + myBiblio.da_urmat(this) + "', '" +
                            Biblio.copyArPozCom.get(i).getStare_prod() + "', 'PREPARARE:" + Biblio.copyArPozCom.get(i).getPreparare().trim().replace("'", "''") + "',  " + " 1); " +
                            "UPDATE gest_esalon SET cantitate = " + Biblio.copyArPozCom.get(i).getCantitate().subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita()) +
                            ", suma="+mySumaramasa+" WHERE nr_intern='" + nr_intern + "' AND cod='" + Biblio.copyArPozCom.get(i).getCod() + "' AND nr_intpoz=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz()) + "; ";
                }

            }

        }

//executa querry

        String result = myBiblio.daHTTP_SQL(myQuerrymodificCodComanda);

        // Only the connection toast is shown on failure; the new order row already exists at that
        // point.
        if (result == null) {
            mesaj("");
        }
    }

    /**
     * Moves the marked quantities of Biblio.copyArPozCom to the table in myNr_masa_transfer. A
     * free table gets a new order, flagged la_pachet when this one is. An occupied table receives
     * the lines into its open order, which is refused while la pachet. Order sums are recomputed
     * at the end.
     */
    private void insereazaComandaNoua() {

        // The label's index in myNr_meseList finds its flag; true means the table is free.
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
                // Fully marked lines move as they are; partly marked lines are split as in
                // insereazaComandaPlatita, and the new row also carries k_tva_poz.
                if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO) > 0)
                    if (Biblio.copyArPozCom.get(i).getCantitate().compareTo(Biblio.copyArPozCom.get(i).getCantitatePlatita()) == 0)
                    /*Daca toata cantitatea produsului e bifata, mut produsul pe comanda noua;
                    altfel inserez cantitatea bifata pe comanda noua si las restul pe comanda veche
                     * */ {
                        myQuerrymodificCodComanda = myQuerrymodificCodComanda +
                                " UPDATE gest_esalon SET nr_intern = '" + myNr_intern_masanoua + "' WHERE nr_intern='" + nr_intern + "' AND cod='" + Biblio.copyArPozCom.get(i).getCod() + "' AND nr_intpoz=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz()) + "; ";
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
                                " WHERE nr_intern='" + nr_intern + "' AND cod='" + Biblio.copyArPozCom.get(i).getCod() + "' AND nr_intpoz=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz()) + "; ";

                    }
            }

            s = myBiblio.daHTTP_SQL(myQuerrymodificCodComanda);
            if (s != null) {
                // finish only schedules the close, so the journal lines and sum recalculations
                // below still run in this call.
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
                        // The destination order is found by a subquery for the open order on that
                        // table, so no nr_intern is needed on the device.
                        myQuerrymodificCodComanda = myQuerrymodificCodComanda +
                                "UPDATE gest_esalon SET nr_intern = ( SELECT nr_intern FROM gest_comanda WHERE nr_masa='" + myNr_masa_transfer.substring(0, 4).trim() + "' AND inchis=0) WHERE nr_intern='" +
                                nr_intern + "' AND cod ='" + Biblio.copyArPozCom.get(i).getCod() + "' AND nr_intpoz=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz()) + "; ";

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
                                " WHERE nr_intern='" + nr_intern + "' AND cod='" + Biblio.copyArPozCom.get(i).getCod() + "' AND nr_intpoz=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz()) + "; ";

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
            // Both orders' sums are recomputed after lines moved between them.
            myBiblio.calcSumaComanda(nr_intern);
            myBiblio.calcSumaComanda(myBiblio.dacSQL("gest_comanda", "nr_intern", "nr_masa=" + Biblio.sqlval(myNr_masa_transfer.substring(0, 4).trim()) + " AND inchis=0"));
        }

        myBiblio.calcSumaComanda(nr_intern);
        myBiblio.calcSumaComanda(myNr_intern_masanoua);
        // The device list is cleared only when finish was accepted, i.e. the batch succeeded and
        // the table unlock answered.
        if (isFinishing()) arPozCom.clear();


    }
    /**
     * Prepares the discount dialog. A background thread checks each line's no-discount flags and
     * records the discountable lines in dbManager. The UI thread then refuses if a DISC line
     * already exists or nothing is discountable, and otherwise shows the dialog.
     */
    private void discount() {
        if (arPozCom.size() == 0) {
            Toast.makeText(this, "Valoarea notei de plata este 0! \n Nu puteti acorda reduceri.", Toast.LENGTH_SHORT).show();
            return;
        }

        PDiag = ProgressDialog.show(this, "Asteptati", "Verificari...", true);
        // A one-element array lets the worker thread report the flag to the UI runnable, since
        // local variables used in inner classes must be final.
        final boolean[] maiAmDiscount = {false};

        new Thread(new Runnable() {
            public void run() {

                // Rows from an earlier discount attempt are removed before this one is recorded.
                dbManager.deleteAll();

                for (int i = 0; i < arPozCom.size(); i++) {

                    if (arPozCom.get(i).getCod().substring(0, 4).equalsIgnoreCase("DISC")) {
                        // Este deja o pozitie discount pe nota de plata, pregatesc afisarea mesajului de avertizare"
                        maiAmDiscount[0] = true;
                        // The scan stops at the first DISC line, so lines after it are neither
                        // flagged nor recorded.
                        break;
                    }

                    // Each line's fDiscount flag is set, and only lines without it are recorded,
                    // with the value qty × pu_vanzare.
                    arPozCom.get(i).setfDiscount(e_prod_fara_discount(arPozCom.get(i).getCod()));
                    if (!e_prod_fara_discount(arPozCom.get(i).getCod()))
                        dbManager.insert(arPozCom.get(i).getCod(), arPozCom.get(i).getK_tva(), arPozCom.get(i).getCod_gest(), arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu_vanzare()));


                }

                runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public void run() {
                        PDiag.dismiss();

                        if (maiAmDiscount[0]) { //Este deja o pozitie discount pe nota de plata:
                            dbManager.deleteAll();
                            Toast.makeText(sconsum2.this, "Nu puteti acorda doua reduceri pe o nota de plata; Eliminati mai intai reducerea existenta!", Toast.LENGTH_SHORT).show();

                            return;
                        }

                        // calculTotalptDiscount skips the flagged lines, so an order made only of
                        // excluded products gives 0 and is refused.
                        if (calculTotalptDiscount().compareTo(BigDecimal.ZERO) == 0) {
                            Toast.makeText(sconsum2.this, "Valoarea produselor la care se poate acorda discount este 0! \n Nu puteti acorda discount-uri.", Toast.LENGTH_SHORT).show();
                            dbManager.deleteAll();
                            return;
                        }

                        afis_ecran_discount();

                    }
                });

            }
        }).start();

    }

    /**
     * Returns true when the product's first group, second group or the product itself has
     * fdiscount set. The second group comes from a LEFT JOIN and may be absent, hence optBoolean.
     * A null result or JSON error returns false.
     */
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

            e_fara_disco = recordLine.getBoolean("fdiscount") || recordLine.optBoolean("fdiscount2") || recordLine.getBoolean("fdiscprod");


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return e_fara_disco;
    }

    /**
     * Shows the discountable total and keeps percent and value in step. Accept turns the result
     * into discount lines through addDiscount, and Renunt clears the rows recorded in dbManager.
     */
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

                    // When the percent field loses focus, the value is recomputed from it. For
                    // example, 10 % of 200.00 gives 20.00, leaving 180.00.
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
                        textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - val).setScale(2, BigDecimal.ROUND_HALF_UP).toString());

                    }

                }
            });

            editTextValoareDiscount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {

                    // When the value field loses focus, the percent is recomputed from it. For
                    // example, 30.00 of 200.00 gives 15.00 %, leaving 170.00.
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

                    // Both fields empty: nothing is added and the dialog closes.
                    if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0 && editTextProcentDiscount.getText().toString().compareToIgnoreCase("") == 0) {
                        return;
                    }
                    // un camp golit (sau doar '.'/'-') conteaza ca 0, ca la iesirea din camp
                    if (editTextValoareDiscount.getText().toString().replaceAll("[-.]", "").isEmpty()) editTextValoareDiscount.setText("0");
                    if (editTextProcentDiscount.getText().toString().replaceAll("[-.]", "").isEmpty()) editTextProcentDiscount.setText("0");

                    // When only the percent was entered, the value is derived from it, as on focus
                    // loss, before the discount is added.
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
                        textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - val).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                    }

                    // When only the value was entered, the percent is derived from it, as on focus
                    // loss.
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

                    // A discount is added only when the value is above zero. addDiscount splits it
                    // using the percent alone.
                    if (Double.parseDouble(editTextValoareDiscount.getText().toString()) > 0)
                        addDiscount(Double.parseDouble(editTextValoareDiscount.getText().toString()), Double.parseDouble(editTextProcentDiscount.getText().toString()));

                    dialog.dismiss();

                }
            });

            builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dbManager.deleteAll();

                }
            });

            builder.show();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one DISC line per row of sums grouped by k_tva and cod_gest from dbManager. Each line
     * has quantity -1.00 and a price equal to that group's sum × percent / 100, so it lowers the
     * order total by that amount.
     */
    private void addDiscount(double valoare, double procent){
        PDiag = ProgressDialog.show(this, "Asteptati", "Inroducere discount ...", true);

        String local_cod = "";
        String local_cod_gest = "";
        String local_den_gest = "";
        Cursor cursor;
        ArrayList<Double> sumaList = new ArrayList<>();
        ArrayList<Integer> k_tvaList = new ArrayList<>();
        ArrayList<String> cod_gestList = new ArrayList<>();

        cursor = dbManager.fetchSumsByTvaAndGest();

        while (!cursor.isAfterLast()) {
            // Each group sum is rounded half up to two decimals before the percent is applied.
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

                    // Any k_tva other than 0, 5, 9 or 19 gets DISC5, the same code as 19.
                    case 0: local_cod = "DISC8"; break;
                    case 5: local_cod = "DISC7"; break;
                    case 9: local_cod = "DISC6"; break;
                    case 19: local_cod = "DISC5"; break;
                    default: local_cod = "DISC5"; break;

                }

                // cod_gest comes from the DISC product in gest_nomencla; when that is blank, the
                // group's own cod_gest is used.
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

                // A group summing 120.00 at 10 % gives 12.00, which becomes a line of -1.00 ×
                // 12.00. A zero result adds no line.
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

                // The list is redrawn after each group, not once at the end.
                afis_lista();

            }
        }

        PDiag.dismiss();

    }

    /**
     * Passes the order lines to PlataPartiala in mode 2 with request code 3. That screen's
     * resultCode 3 leads to get_mese(1), where a destination table is chosen.
     */
    private void transfer_partial(){
        Biblio.copyArPozCom = arPozCom;
        Intent i = new Intent(this, PlataPartiala.class);
        i.putExtra("mod", 2);
        startActivityForResult(i, 3);
    }

    /**
     * Reverses part of a sent line. A DISC line is deleted from the server instead. Any other line
     * gets a dialog for a negative quantity between -quantity and 0, and a copy of the line with
     * that quantity and no state is appended, to be inserted at the next send.
     */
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

                        // Plus moves the quantity toward zero but never above it: -2 becomes -1,
                        // while 0 stays 0.
                        if (editTextCantitate.getText().toString().replaceAll("[-.]", "").isEmpty()) editTextCantitate.setText("0");
                        double cant = Double.parseDouble(editTextCantitate.getText().toString());

                        if(cant<0) cant++;

                        editTextCantitate.setText(BigDecimal.valueOf(cant).setScale(2, BigDecimal.ROUND_HALF_UP).toString());

                    }
                });

                Button cmdMinus = myLayout.findViewById(R.id.buttonMinus);
                cmdMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editTextCantitate.getText().toString().replaceAll("[-.]", "").isEmpty()) editTextCantitate.setText("0");
                        double cant = Double.parseDouble(editTextCantitate.getText().toString());

                        // Minus stops at the negated line quantity: for a line of 3, the values go
                        // -1, -2, -3 and then stay at -3.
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

                                if (editTextCantitate.getText().toString().replaceAll("[-.]", "").isEmpty()) editTextCantitate.setText("0");
                                // A value below the negated quantity is refused silently, and zero
                                // or a positive value adds nothing; only values from -quantity up
                                // to just below 0 create a storno line.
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
                                        // The copy starts from the line's current ingredient list
                                        // and then receives the rows stored on the server for the
                                        // original nr_intpoz.
                                        myCopy.setProduseRetetaList(new ArrayList<pozcom>(myStorn.produseRetetaList));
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

    /**
     * Passes the order lines to PlataPartiala in mode 1 with request code 2. Its resultCode 2 sets
     * isPartiala and leads to plata_partialaFin.
     */
    private void plata_partiala(){
        Biblio.copyArPozCom = arPozCom;
        Intent i = new Intent(this, PlataPartiala.class);
        i.putExtra("mod", 1);
        startActivityForResult(i, 2);
    }

    /**
     * Opens the payment screen in mode 2 with the paid part's total, and only when at least one
     * line has a paid quantity above zero. Its request code 5 brings the result back to
     * myNotaPlataFin.
     */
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

    /**
     * Deletes the selected discount row on the server by code and nr_intpoz, and only after the
     * server answers removes it from the device list and recomputes the order sum.
     */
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


    /**
     * Turns every line with k_tva 9 into 5; other values are left alone. Used when la pachet is
     * switched off.
     */
    private void pune5Tva(){
        for(int i=0; i<arPozCom.size(); i++){
            if (arPozCom.get(i).getK_tva()==9){
                arPozCom.get(i).setK_tva(5);
            }
        }
    }

    /**
     * Turns every line with k_tva 5 into 9; other values are left alone. Used when la pachet is
     * switched on.
     */
    private void pune9Tva(){
        for(int i=0; i<arPozCom.size(); i++){
            if (arPozCom.get(i).getK_tva()==5){
                arPozCom.get(i).setK_tva(9);
            }
        }
    }

    /**
     * Confirmation before billing. The empty builder listeners only make the two buttons appear;
     * the real handlers are attached in onShow through getButton, which replaces the buttons'
     * default click handling, so Accept runs cmdNotaAction and then closes the dialog.
     */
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

                Button button2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibe.vibrate(150);
                        dialog.dismiss();
                    }
                });

            }
        });

        // Touches outside the dialog and Back are ignored, so only the two buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

    }

    /**
     * Every close goes through here. The table's islock flag is cleared first, and when that call
     * returns null the toast is shown and super.finish is skipped, so the screen stays open and
     * the user can retry.
     */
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

    /**
     * Compares the device order with the server. Both the value sum (round(qty × pu, 2) over every
     * line) and the quantity sum must be equal under compareTo, so 15.0 and 15.00 count as equal.
     * If the query fails, the server sums stay 0 and only an all-zero order passes.
     */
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
                    // The recordset holds one row; when there are several, the last row's values
                    // are the ones used.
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

        return valoriLocale.compareTo(valoriDB) == 0 && cantitatiLocale.compareTo(cantitatiDB) == 0;

    }

    /**
     * Returns true when gest_comanda still has a row with this nr_intern, i.e. the lookup returns
     * a non-blank value.
     */
    public boolean comandaAreNumarIntern(String nr_intern){
        String nr_intern_local = myBiblio.dacSQL("gest_comanda","nr_intern","nr_intern="+myBiblio.sqlval(nr_intern)).trim();

        return !nr_intern_local.isEmpty();

    }

    /**
     * Adds a tip line of quantity 1 at the tip value. Its k_tva comes from the tip product and
     * defaults to 0 on a parse error. cod_gest is looked for on the product, then its group, then
     * the current section, with "GESTIUNE IMPLICITA BAR" used when the section's gestiune is BAR.
     * When all of these are blank, the literal "BAR " with a trailing space is used.
     */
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
    }

    /**
     * Asks before a second tip line. Da opens the popup created by the cmdBacsis tap that led
     * here, and Nu only closes the dialog. The buttons are wired in onShow, as in showDaNuDialog.
     */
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

                Button button2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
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
}
