/*
 * Runs a payment screen that a caller starts with a bill total and that returns, through
 * setResult, the chosen payment type id, a non-cash amount, a partner code and a note. The total
 * is split between a cash field and a second amount field. Focus listeners keep the two fields
 * summing to the total, and verificari checks them before Accept returns. When a bracelet payment
 * type is passed in, NFC foreground dispatch sends tags to onNewIntent, and scanBratara turns the
 * tag id into a card code and loads the partner and balance on a background thread; verificari
 * later rejects bills above that balance. For one hotel configuration with the "CAZAR" payment
 * code, Accept opens a room picker instead, and the result is returned only after transferCamera
 * reports success.
 */
package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilewaitersl.utils.API_Services;
import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(10)
public class TipPlata_cuNFC extends Activity {


    /**
     * Partner balance from myBiblio.daSumaCom, set by scanBratara and refetched in verificari;
     * null means the lookup failed.
     */
    private BigDecimal mySuma;
    /**
     * Bill total parsed once in onCreate; this field, not the local of the same name further down
     * in onCreate, is what verificari compares with the balance.
     */
    private BigDecimal myTotal;

    private EditText editTextTip;
    private EditText editTextNum;
    private EditText editTextObs;

    private TextView txtTip;
    private TextView txtNumerar;

    private TextView txtTotal;
    private Button cmdTip;
    private Button cmdPartener;
    private Button cmdAccept;
    private Button cmdRenunt;

    private Connection pConSQL = null;


    /**
     * Three parallel lists filled by aleg_plata; index i in each describes the same payment type
     * row, so they must be cleared and appended together.
     */
    private ArrayList<String> myDen_plataList = new ArrayList<String>();
    private ArrayList<String> myCod_plataList = new ArrayList<String>();
    private ArrayList<Integer> myIdplataList = new ArrayList<Integer>();


    /**
     * Current selection shared by the dialogs, the NFC scan and the Accept result; myCod_parten
     * stays "" until a partner is picked or a bracelet scan succeeds.
     */
    private String myDen_plata = "";
    private String myCod_parten = "";
    private String myCod_plata = "";
    private String myDen_parten = "";
    private Integer myIdplata = 0;

    /**
     * Caller flag; the value "1" makes verificari demand a partner before Accept.
     */
    private String SELCLIENT = "";
    private int ID_PLATA = 0;
    /**
     * Decimal card code built from the last scanned tag id; verificari reuses it to query
     * gru_binar for the same card.
     */
    private String myCod_card = "";

    private View modPlata;
    private TextView obs;

    /**
     * Passed as the tech list to enableForegroundDispatch in onResume, next to the intent filter.
     */
    private final String[][] techList = new String[][]{
            new String[]{
                    NfcA.class.getName(),
                    NfcB.class.getName(),
                    NfcF.class.getName(),
                    NfcV.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName(),
                    Ndef.class.getName()
            }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Reads its inputs from the launching intent's extras "total", "selclient", "idplata" and
        // "nr_intern". "total" and "idplata" must be numeric, because Double.valueOf and
        // Integer.parseInt throw otherwise.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_plata_bratara);

        myBiblio = new Biblio(this);

        modPlata = findViewById(R.id.modPlata);
        obs = (TextView)findViewById(R.id.txtObs);
        editTextTip = (EditText) findViewById(R.id.editTextTip);
        editTextNum = (EditText) findViewById(R.id.editTextNum);
        editTextObs = (EditText) findViewById(R.id.editTextObs);
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        txtTip = (TextView) findViewById(R.id.txtTip);
        txtNumerar = (TextView) findViewById(R.id.txtNumerar);
        cmdTip = (Button) findViewById(R.id.cmdTipPlata);
        cmdPartener = (Button) findViewById(R.id.cmdPartener);

        cmdAccept = (Button) findViewById(R.id.cmdAccept);
        cmdRenunt = (Button) findViewById(R.id.cmdRenunt);

        // permitAll lets the blocking lookups this activity runs on the main thread, in
        // aleg_plata, verificari and the Accept handler, go ahead without the platform's
        // network-on-main-thread check stopping them.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        if (!myBiblio.daconfig("SUBUNITATE HOTEL").isEmpty()) {
            this.id_organiz = myBiblio.daconfig("SUBUNITATE HOTEL");
        }

        // Direct SQL is used for rooms only when the app is configured as GESTSEL and the GESTSEL
        // transfer switch is not "ON"; otherwise getCamere goes through the HTTP API.
        if (this.myBiblio.daconfig("APLICATIE HOTEL").contentEquals("GESTSEL") && !this.myBiblio.daconfig("TRANSFER CAZARE HOTEL GESTSEL").equals("ON")) {
            this.baza_date_hotel_externa = true;
        }

        if (this.baza_date_hotel_externa)
            this.pConSQL = Biblio.getpSQLConn();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        txtTotal.setText(extras.getString("total"));

        SELCLIENT = extras.getString("selclient");
        ID_PLATA = Integer.parseInt(extras.getString("idplata"));

        this.nr_intern = extras.getString("nr_intern");

        Double resTot = Double.valueOf(txtTotal.getText().toString());
        myTotal = BigDecimal.valueOf(resTot.doubleValue());

        // An id of 0 means cash. Any other id loads its name and code from gest_modplata and locks
        // the screen to that type through set_tip_bratara.
        if (ID_PLATA == 0) {
            set_tip_numerar();
        } else {

            myIdplata = ID_PLATA;
            myDen_plata = myBiblio.dacSQL("gest_modplata","denplata", "idplata=" + myIdplata).trim();
            myCod_plata = myBiblio.dacSQL("gest_modplata","codplata", "idplata=" + myIdplata).trim();

            set_tip_bratara();
        }

        cmdRenunt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                finish();
            }
        });

        cmdAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {

                // Disabled first so repeated taps can't start a second check or result while one
                // runs; every branch below turns it back on before leaving.
                cmdAccept.setEnabled(false);


                if (myBiblio.testConexiuneAPI()) {
                    if (editTextTip.getText().toString().compareTo("") == 0)
                        editTextTip.setText("0");
                    if (editTextNum.getText().toString().compareTo("") == 0)
                        editTextNum.setText("0");

                    // Derives the second amount from the cash field so the two add up to the
                    // total. For example, total 80 and cash 30 give 50 written to editTextTip,
                    // which verificari then re-adds.
                    Double suma = Double.valueOf(editTextNum.getText().toString());
                    BigDecimal myNumerar = BigDecimal.valueOf(suma.doubleValue());
                    suma = Double.valueOf(txtTotal.getText().toString());
                    BigDecimal myTOTAL = BigDecimal.valueOf(suma.doubleValue());
                    BigDecimal myTip = myTOTAL.subtract(myNumerar);
                    editTextTip.setText(myTip.toString());

                    if (!verificari()) {
                        cmdAccept.setEnabled(true);
                        return;
                    }

                    // For GESTSEL with the room-charge code, the result is not sent here;
                    // selectezCamera and showDaNuDialogTransfer send it after a successful
                    // transfer.
                    if (myBiblio.daconfig("APLICATIE HOTEL").contentEquals("GESTSEL") && myCod_plata.contentEquals("CAZAR")) {
                        cmdAccept.setEnabled(true);
                        selectezCamera();
                    } else {
                        // Result contract for the caller: "suma_alta" is the non-cash amount and
                        // "obiect" is the note field, which in bracelet mode holds the scanned
                        // balance.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("idplata", myIdplata.toString());
                        returnIntent.putExtra("suma_alta", editTextTip.getText().toString());
                        returnIntent.putExtra("cod_parten", myCod_parten);
                        returnIntent.putExtra("obiect", editTextObs.getText().toString());
                        setResult(RESULT_OK, returnIntent);
                        cmdAccept.setEnabled(true);
                        finish();

                    }
                } else {
                    cmdAccept.setEnabled(true);
                    MessageDisplayer.displayMessage(TipPlata_cuNFC.this, "Atentie!", "Nu s-a reusit conexiunea la server. " +
                            "Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }

        });

        cmdTip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                aleg_plata();
            }
        });

        cmdPartener.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                aleg_partener();
            }
        });

        // When focus leaves the second amount field, cash is recomputed as total minus that
        // amount. For example, total 50 and 20 typed give cash 30. An amount above the total is
        // replaced by the total and a warning is shown.
        editTextTip.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (editTextTip.getText().toString().compareTo("") == 0)
                        editTextTip.setText("0");
                    Double res = Double.valueOf(editTextTip.getText().toString());
                    BigDecimal myTip = BigDecimal.valueOf(res.doubleValue());
                    res = Double.valueOf(txtTotal.getText().toString());
                    BigDecimal myTOTAL = BigDecimal.valueOf(res.doubleValue());
                    BigDecimal myNumerar = myTOTAL.subtract(myTip);
                    editTextNum.setText(myNumerar.toString());

                    if (myTip.compareTo(myTOTAL) > 0) {
                        Toast.makeText(getApplicationContext(), "Suma introdusa este mai mare decat totalul notei!", Toast.LENGTH_LONG).show();
                        editTextTip.setText(txtTotal.getText().toString());
                    }
                }
            }
        });


        // Mirror of the listener above: leaving the cash field sets the second amount to total
        // minus cash. For example, total 50 and cash 45 give 5.
        editTextNum.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (editTextNum.getText().toString().compareTo("") == 0)
                        editTextNum.setText("0");
                    Double res = Double.valueOf(editTextNum.getText().toString());
                    BigDecimal myNumerar = BigDecimal.valueOf(res.doubleValue());
                    res = Double.valueOf(txtTotal.getText().toString());
                    BigDecimal myTOTAL = BigDecimal.valueOf(res.doubleValue());
                    BigDecimal myTip = myTOTAL.subtract(myNumerar);
                    editTextTip.setText(myTip.toString());
                }
            }
        });


        // Bracelet mode relabels the cash field as the ID and hides its input. The note field
        // becomes a read-only balance display filled by scanBratara, and manual partner choice is
        // turned off because the scan supplies the partner.
        if (myCod_plata.compareToIgnoreCase("BRATA") == 0) {
            txtNumerar.setText("ID");
            editTextNum.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            Toast.makeText(this, "Scanati bratara!", Toast.LENGTH_LONG).show();
            editTextObs.setEnabled(false);

            obs.setText("Suma disponibila:");
            cmdPartener.setEnabled(false);
        }


        // A zero total leaves nothing to pay, so Accept stays disabled.
        Double total = Double.valueOf(txtTotal.getText().toString());
        BigDecimal myTotal = BigDecimal.valueOf(total.doubleValue());
        if (myTotal.compareTo(BigDecimal.ZERO) == 0)
            cmdAccept.setEnabled(false);

    }

    @TargetApi(10)
    @Override
    protected void onResume() {
        super.onResume();

        // FLAG_ACTIVITY_SINGLE_TOP makes tag intents reach this running instance through
        // onNewIntent instead of starting a new copy of the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                        this, 0, new Intent(this, getClass())
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        NfcAdapter nfcAdapter =
                NfcAdapter.getDefaultAdapter(this);
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, new
                        IntentFilter[]{filter},
                techList);
    }

    @TargetApi(10)
    @Override
    protected void onPause() {
        super.onPause();

        // Foreground dispatch has to be turned off before the activity leaves the foreground; this
        // pairs with the enable call in onResume.
        NfcAdapter nfcAdapter =
                NfcAdapter.getDefaultAdapter(this);
        nfcAdapter.disableForegroundDispatch(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Only tag-discovered intents start a scan; NDEF or tech-discovered intents delivered here
        // are ignored.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            scanBratara(intent);
        }
    }

    /**
     * Shows a modal progress dialog, then runs the card and partner lookups off the main thread.
     * Each outcome posts its UI work back with runOnUiThread, and every branch dismisses PDiag.
     */
    private void scanBratara(Intent intent) {
        PDiag = ProgressDialog.show(this, "Așteptați", "Verificare bratara.", true);
        final Intent tagIntent = intent;
        new Thread(new Runnable() {
            public void run() {

                if (myBiblio.testConexiuneAPI()) {

                    // Tag id bytes become lowercase hex and then a padded decimal code. For
                    // example, bytes 0A 0B 0C 0D give "0a0b0c0d", which becomes "0218893066".
                    myCod_card = getDecimal(convertByteArrayToHexString(tagIntent.getByteArrayExtra(NfcAdapter.EXTRA_ID)));
                    // This first lookup only decides whether the card is known; the name and code
                    // are fetched again inside the branch.
                    String cod = myBiblio.dacSQL("gene_partener","cod_parten", "cod_card='" + myCod_card + "'").trim();

                    if (!(cod == null) && !(cod.compareToIgnoreCase("") == 0)) {
                        myDen_parten = myBiblio.dacSQL("gene_partener","den_parten", "cod_card='" + myCod_card + "'").trim();
                        myCod_parten = myBiblio.dacSQL("gene_partener","cod_parten", "cod_card='" + myCod_card + "'").trim();
                        if (myDen_parten == null || myCod_parten == null || myDen_parten.contentEquals("") || myCod_parten.contentEquals("")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PDiag.dismiss();
                                    MessageDisplayer.displayMessage(TipPlata_cuNFC.this, "Atentie!", "Nu au putut fi preluate detaliile partenerului. " +
                                            "Incercati rescanarea bratarii!", "OK");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cmdPartener.setText(myDen_parten);
                                }
                            });
                            // Fetched on the background thread and stored in the field so the UI
                            // runnable below can read it.
                            mySuma = myBiblio.daSumaCom(myCod_parten);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mySuma == null) {
                                        // Clearing the partner code makes verificari refuse Accept
                                        // with "Scanati bratara!" until a rescan succeeds.
                                        myCod_parten = "";
                                        editTextObs.setText("");
                                        MessageDisplayer.displayMessage(TipPlata_cuNFC.this, "Atentie!", "Scanarea sumei de pe bratara a esuat! " +
                                                "Rescanati bratara!", "OK");
                                    } else {
                                        editTextObs.setText(mySuma.toString());
                                    }

                                    PDiag.dismiss();
                                }
                            });
                        }

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PDiag.dismiss();
                                // An unknown card ends the payment screen, because atentionare's
                                // only button calls finish.
                                atentionare();
                                myCod_parten = "";
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PDiag.dismiss();
                            MessageDisplayer.displayMessage(TipPlata_cuNFC.this, "Atentie!", "Nu s-a reusit conexiunea la server. " +
                                    "Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Non-cancelable alert whose only button closes this activity, so the caller gets no
     * RESULT_OK.
     */
    public void atentionare() {
        new AlertDialog.Builder(this)
                .setMessage("Aceasta bratara nu este introdusa in sistem sau conexiunea la server a esuat!")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                .show();
    }


    // Reverses the byte order of the first 4 bytes and returns the value as a 10-digit decimal string
    public static String getDecimal(String hex) {
        String digits = "0123456789ABCDEF";

        // Needs at least 8 hex characters, or substring throws. Bytes past the fourth are dropped.
        String byte1 = hex.substring(0, 2);
        String byte2 = hex.substring(2, 4);
        String byte3 = hex.substring(4, 6);
        String byte4 = hex.substring(6, 8);

        hex = byte4 + byte3 + byte2 + byte1;
        hex = hex.toUpperCase();


        // Folds hex digits left to right, as val = 16 * val + digit. A character outside 0-9 and
        // A-F gives indexOf -1 and skews the value.
        long val = 0;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            int d = digits.indexOf(c);
            val = 16 * val + d;
        }

        String valSTR = String.valueOf(val);
        // Four bytes are at most 4294967295, which has 10 digits, so dif is never negative. For
        // example, 218893066 gets one leading zero.
        int dif = 10 - valSTR.length();

        String fin = "";
        for (int i = 0; i < dif; i++) {
            fin = fin + "0";
        }

        return fin + valSTR;
    }


    /**
     * Writes two lowercase hex characters per byte in array order. A null array gives an empty
     * string.
     */
    public String convertByteArrayToHexString(byte[] arrayBytes) {
        if (arrayBytes != null) {
            StringBuilder stringBuilder = new StringBuilder(2 * arrayBytes.length);
            for (int i = 0; i < arrayBytes.length; i++) {
                // toHexString sign-extends negative bytes, so (byte) 0x80 gives "ffffff80" and
                // only the last two characters are kept. A single digit such as "5" is padded to
                // "05".
                String strHex = Integer.toHexString(arrayBytes[i]);
                int k = strHex.length();
                String c;
                if (k > 2) {
                    c = strHex.substring(k - 2);
                    stringBuilder.append(c);
                } else {
                    if (k == 1)
                        stringBuilder.append("0");
                    stringBuilder.append(strHex);
                }
            }
            return stringBuilder.toString();
        }
        return "";
    }


    /**
     * Cash defaults: id 0 and code "NUMER". The cash field is locked to the full total and the
     * extra payment panel is hidden, so verificari's sum check holds without input.
     */
    public void set_tip_numerar() {
        myDen_plata = "Numerar";
        myCod_plata = "NUMER";

        myIdplata = 0;
        cmdTip.setText(myDen_plata);
        txtTip.setText(myDen_plata);
        modPlata.setVisibility(View.INVISIBLE);

        editTextNum.setText(txtTotal.getText().toString());
        editTextNum.setEnabled(false);

    }

    /**
     * Uses the name loaded in onCreate and disables the type button, so the type chosen by the
     * caller can't be changed here.
     */
    public void set_tip_bratara() {
        cmdTip.setText(myDen_plata);
        txtTip.setText(myDen_plata);
        modPlata.setVisibility(View.INVISIBLE);
        editTextNum.setEnabled(false);
        cmdTip.setEnabled(false);
    }


    /**
     * Reloads the active payment types from gest_modplata into the three parallel lists on the
     * main thread. It then offers them in a single-choice dialog that applies the pick to the
     * screen.
     */
    public void aleg_plata() {
        AlertDialog.Builder menuPMI = new AlertDialog.Builder(this);
        try {
            // Cleared first so repeated opens don't append duplicates.
            myDen_plataList.clear();
            myCod_plataList.clear();
            myIdplataList.clear();
            String querry = "SELECT p.denplata   , p.codplata    , p.idplata  " +
                    " FROM gest_modplata p " +
                    " WHERE inactiv=0 " +
                    " ORDER BY p.idplata, p.denplata";

            String result = myBiblio.daHTTP_SQL(querry);


            if (result == null) {
                mesaj();
            } else {
                JSONObject jObject = new JSONObject(result);
                JSONArray array = jObject.getJSONArray("recordset");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject recordLine = array.getJSONObject(i);
                    myDen_plataList.add(recordLine.getString("denplata").trim());
                    myCod_plataList.add(recordLine.getString("codplata").trim());
                    myIdplataList.add(Integer.valueOf(recordLine.getInt("idplata")));

                }
            }
        } catch (Exception e) {
            // Errors are only logged; the dialog below still opens with whatever rows were added
            // before the failure.
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
        }

        // The dialog appears only with more than one option, and row 1 is preselected.
        if (myDen_plataList.size() > 1) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, myDen_plataList);
            menuPMI.setTitle("Alegeti modul de plata").setSingleChoiceItems(dataAdapter, 1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    myDen_plata = myDen_plataList.get(which);
                    myCod_plata = myCod_plataList.get(which);
                    myIdplata = myIdplataList.get(which);
                    cmdTip.setText(myDen_plata);
                    txtTip.setText(myDen_plata);

                    // Id 0 switches back to the cash layout. Any other id puts the whole total in
                    // the second amount with cash 0 and shows the payment panel for editing.
                    if (myIdplata == 0) {
                        modPlata.setVisibility(View.INVISIBLE);
                        editTextNum.setText(txtTotal.getText().toString());
                        editTextNum.setEnabled(false);
                    } else {
                        editTextTip.setText(txtTotal.getText().toString());
                        modPlata.setVisibility(View.VISIBLE);
                        editTextTip.setEnabled(true);
                        editTextNum.setEnabled(true);
                        editTextNum.setText("0");
                    }

                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Request code 1 is the one onActivityResult matches to read the chosen partner.
     */
    public void aleg_partener() {
        Intent intent = new Intent(getBaseContext(), aleg_parten.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (1):
                // The returned extras are applied whenever data is present.
                if (data != null) {
                    myCod_parten = data.getStringExtra("myCod_parten");
                    myDen_parten = data.getStringExtra("myDen_parten");
                    cmdPartener.setText(myDen_parten);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Same split as the second amount's focus listener: cash = total - second amount, with ""
     * treated as 0, but without the over-total check.
     */
    public void calcSuma() {


        if (editTextTip.getText().toString().compareTo("") == 0)
            editTextTip.setText("0");

        Double res = Double.valueOf(editTextTip.getText().toString());
        BigDecimal myTip = BigDecimal.valueOf(res.doubleValue());
        res = Double.valueOf(txtTotal.getText().toString());

        BigDecimal myTOTAL = BigDecimal.valueOf(res.doubleValue());
        BigDecimal myNumerar = myTOTAL.subtract(myTip);
        editTextNum.setText(myNumerar.toString());
    }


    /**
     * Runs its checks in order and stops at the first failure with a toast. The order is: payment
     * type chosen ("..." means none), the two amounts summing exactly to the total, a partner when
     * SELCLIENT is "1", a scanned bracelet for "BRATA", and then the bracelet balance limit.
     */
    private boolean verificari() {
        if (cmdTip.getText().toString().compareTo("...") == 0) {
            Toast.makeText(this, "Selectati un mod de plata!", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (editTextTip.getText().toString().compareTo("") == 0)
            editTextTip.setText("0");
        if (editTextNum.getText().toString().compareTo("") == 0)
            editTextNum.setText("0");
        Double res = Double.valueOf(editTextTip.getText().toString());
        BigDecimal myTip = BigDecimal.valueOf(res.doubleValue());
        res = Double.valueOf(txtTotal.getText().toString());
        BigDecimal myTOTAL = BigDecimal.valueOf(res.doubleValue());
        res = Double.valueOf(editTextNum.getText().toString());
        BigDecimal myNumerar = BigDecimal.valueOf(res.doubleValue());
        // compareTo ignores scale, so 10.5 and 10.50 count as equal. The sum must match the total
        // exactly.
        myTip = myTip.add(myNumerar);

        if (myTOTAL.compareTo(myTip) != 0) {
            Toast.makeText(this, "Suma este diferita de totalul notei!", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (SELCLIENT.compareToIgnoreCase("1") == 0 && myCod_parten.compareToIgnoreCase("") == 0) {
            Toast.makeText(this, "Selectati clientul!", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (myCod_plata.compareToIgnoreCase("BRATA") == 0 && myCod_parten.compareToIgnoreCase("") == 0) {
            Toast.makeText(this, "Scanati bratara!", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The bracelet limit refetches gru_binar for the scanned card and the balance, so it
        // compares current data rather than data from scan time.
        if (myCod_plata.compareToIgnoreCase("BRATA") == 0 && myCod_parten.compareToIgnoreCase("") != 0) {

            String querry = "SELECT RIGHT(gru_binar, 1) as gru_binar" +
                    " FROM gene_partener p " +
                    " WHERE cod_card='" + myCod_card + "'";
            String result = myBiblio.daHTTP_SQL(querry);
            // Stays a single space when the query returns no rows or the JSON parse fails; the
            // last row wins if there are several.
            String gru_binar = " ";

            try {
                if (result == null) {
                    Toast.makeText(this, "Nu exista conexiune cu server-ul!", Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    JSONObject jObject = new JSONObject(result);
                    JSONArray array = jObject.getJSONArray("recordset");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject recordLine = array.getJSONObject(i);
                        gru_binar = recordLine.getString("gru_binar");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mySuma = myBiblio.daSumaCom(myCod_parten);
            if (mySuma == null) {
                Toast.makeText(this, "Nu exista conexiune cu server-ul!", Toast.LENGTH_LONG).show();
                return false;
            }

                // The balance limit applies only while gru_binar is still " ". For example, a
                // total of 120 against a balance of 100 is refused with " " but allowed when the
                // last character is "1".
                if (gru_binar.compareToIgnoreCase(" ")==0 && myTotal.compareTo(mySuma) > 0) {
                    Toast.makeText(this, "Valoarea notei depaseste suma de pe bratara!", Toast.LENGTH_SHORT).show();
                    return false;
                }
        }
        return true;
    }


    private void mesaj() {
        Toast.makeText(this, "Nu exista conexiune cu server-ul!", Toast.LENGTH_LONG).show();
    }


    /**
     * Adapter over the parallel lists in camere, where row i reads index i of each key. Every call
     * inflates a fresh row instead of reusing the view.
     */
    class CustomAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null camere, which getCamere returns on empty or failed responses, shows an empty
            // list.
            if (camere != null)
                return camere.get("pozitie").size();
            else
                return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = getLayoutInflater().inflate(R.layout.row, null);
            TextView mainText = (TextView) view.findViewById(R.id.mainText);
            TextView subText1 = (TextView) view.findViewById(R.id.subText1);
            TextView subText2 = (TextView) view.findViewById(R.id.subText2);
            mainText.setText("Camera: " + camere.get("den_cam").get(i));
            mainText.setTextColor(Color.BLACK);
            subText1.setText("Client: " + camere.get("den_parten").get(i));

            // Group rows carry grup as "1" or "true", depending on how the value was turned into
            // text, so both are accepted. They get the group name and a tinted background.
            if (camere.get("grup").get(i).contentEquals("1") || camere.get("grup").get(i).toUpperCase().contentEquals("TRUE")) {
                subText2.setText("Grup: " + camere.get("den_grup").get(i));
                view.setBackgroundColor(Color.parseColor("#e0ffff"));

            }
            subText1.setTextColor(Color.BLACK);
            subText2.setTextColor(Color.RED);
            return view;
        }
    }


    /**
     * Created in onCreate before any other use; every config, lookup and connection call goes
     * through it.
     */
    private Biblio myBiblio;

    /**
     * Room table keyed by column name. It is written by showCamere's background thread and read by
     * CustomAdapter and the list click handler.
     */
    Map<String, ArrayList<String>> camere;
    private ListView lstCamere;
    private EditText txtCautareCamere;
    private Button cmdCautCamera;
    /**
     * Shared progress dialog; whoever shows it relies on scanBratara or showCamere to dismiss it.
     */
    private ProgressDialog PDiag;
    /**
     * Chosen in onCreate; true sends room loading to getCamereSQL over pConSQL, and false sends it
     * to getCamere over HTTP.
     */
    boolean baza_date_hotel_externa = false;
    /**
     * Comes from the "nr_intern" extra and is sent to transferCamera as the order number.
     */
    String nr_intern = "";
    /**
     * Set from "SUBUNITATE HOTEL" when configured; a non-empty value restricts both room queries
     * to that unit.
     */
    String id_organiz = "";


    /**
     * Needs selectezCamera to have set lstCamere and txtCautareCamere and PDiag to be showing.
     * Loading runs off the main thread, and the adapter is swapped and PDiag dismissed on the UI
     * thread.
     */
    private void showCamere() {
        new Thread(new Runnable() {
            public void run() {
                if (baza_date_hotel_externa) {
                    camere = getCamereSQL(txtCautareCamere.getText().toString());
                } else {
                    camere = getCamere(txtCautareCamere.getText().toString());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomAdapter customAdapter = new CustomAdapter();
                        lstCamere.setAdapter(customAdapter);
                        PDiag.dismiss();
                    }
                });
            }
        }).start();
    }


    /**
     * Posts today's date in yyyyMMdd form, the unit id and the search text to the rooms endpoint,
     * and waits for the reply with get(). It returns null for a null reply or a result with no
     * columns.
     */
    public Map<String, ArrayList<String>> getCamere(String txtCautare) {
        Map<String, String> parameters = new HashMap<>();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String data = df.format(new Date());
        parameters.put("data", data);
        parameters.put("id_organiz", this.id_organiz);
        parameters.put("searchTxt", txtCautare);
        API_Services api_services = null;
        try {
            // "SERVER NODE" takes priority, and "SERVER SPRINGBOOT" is the fallback when it is
            // empty.
            String ipPort = myBiblio.daconfig("SERVER NODE");
            if (ipPort.isEmpty()) {
                ipPort = myBiblio.daconfig("SERVER SPRINGBOOT");
            }
            api_services = new API_Services(this, "POST", "/get_camere_hotel_la_data", parameters, ipPort);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String myRetVal = "";
        try {
            // If the API object could not be built, this call throws and is caught, and myRetVal
            // stays "" for getSqlResult.
            String myHttpGet = api_services.execute().get();
            if (myHttpGet != null) {
                myRetVal = myHttpGet;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, ArrayList<String>> sqlResult = Biblio.getSqlResult(myRetVal);
        if (sqlResult.keySet().size() != 0)
            return sqlResult;
        else
            return null;
    }


    /**
     * Direct SQL variant that returns the same column-keyed shape as getCamere.
     */
    public Map<String, ArrayList<String>> getCamereSQL(String txtCautare) {
        // All eleven keys exist before the query, so the adapter and click handler find lists even
        // when no rows come back or the query fails.
        Map<String, ArrayList<String>> camere = new HashMap<>();
        camere.put("etaj", new ArrayList<String>());
        camere.put("pozitie", new ArrayList<String>());
        camere.put("den_cam", new ArrayList<String>());
        camere.put("den_parten", new ArrayList<String>());
        camere.put("den_stare", new ArrayList<String>());
        camere.put("cod_cl", new ArrayList<String>());
        camere.put("nr_intern", new ArrayList<String>());
        camere.put("parin_grup", new ArrayList<String>());
        camere.put("copil_grup", new ArrayList<String>());
        camere.put("den_grup", new ArrayList<String>());
        camere.put("grup", new ArrayList<String>());


        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String data = df.format(new Date());

        // Makes sure pConSQL is open, reconnecting if needed, before the statement is prepared.
        checkConnection();
        String cdWhere = "";
        ArrayList<String> whereParams = new ArrayList<String>();
        // Placeholders are added in the same order as their "?" marks. For example, search "12"
        // and unit "3" bind "12", "%12%" and "3" in that order.
        if (!txtCautare.isEmpty()) {
            cdWhere = "AND (a.den_cam = ? OR a.den_parten LIKE ?) ";
            whereParams.add(txtCautare);
            whereParams.add("%" + txtCautare + "%");
        }
        if (!this.id_organiz.isEmpty()) {
            cdWhere += " AND a.id_organiz = ? ";
            whereParams.add(this.id_organiz);
        }
        PreparedStatement stmt = null;
        try {
            // Joins two kinds of rows. The first is rooms with a checked-in, not checked-out stay
            // whose reservation covers today. The second is open, uninvoiced groups covering
            // today, shown as a 'GRUP' pseudo-room at floor and position 99 so they sort after
            // real rooms.
            String myQuery = " SELECT * FROM "
                    + " (SELECT  "
                    + "  	hc.etaj   "
                    + "  	,hc.pozitie   "
                    + "  	,hc.den_cam   "
                    + "  	,COALESCE(p.den_parten, SPACE(20)) AS den_parten   "
                    + "  	,COALESCE(hs.den_stare, SPACE(20)) as den_stare   "
                    + "  	,hcaz.cod_cl    "
                    + "  	,hcaz.nr_intern   "
                    + "  	,hcaz.parin_grup   "
                    + "  	,hcaz.copil_grup   "
                    + "  	,SPACE(40) as den_grup    "
                    + "  	,CAST((0) AS bit) as grup "
                    + " 		,hcaz.ID_ORGANIZ  "
                    + " FROM gest_hcazari hcaz   "
                    + " 		LEFT JOIN gene_partener p ON p.cod_parten = hcaz.cod_cl    "
                    + "  	,gest_hcamere hc    "
                    + " 		LEFT JOIN gest_hstari hs ON hs.cod_stare = hc.cod_stare    "
                    + " WHERE hc.inactiv = 0   "
                    + "  	AND hc.cod_cam = hcaz.cod_cam  "
                    + "     AND ( hcaz.datain_rez <= '" + data + "' AND hcaz.dataou_rez >= '" + data + "' )   "
                    + "  	AND hcaz.dataou = '19000101'    "
                    + "  	AND hcaz.datain > '19000101'    "
                    + " UNION ALL  "
                    + " SELECT  "
                    + " 		99 as etaj  "
                    + " 		,99 as pozitie  "
                    + " 		,'GRUP' as den_cam  "
                    + " 		,COALESCE(p.den_parten, SPACE(20)) AS den_parten  "
                    + " 		,SPACE(20) as den_stare  "
                    + " 		,hcaz.cod_cl   "
                    + " 		,hcaz.nr_intern  "
                    + " 		,CAST((0) AS bit) as parin_grup  "
                    + " 		,CAST((0) AS bit) as copil_grup  "
                    + " 		,hcaz.den_grup  "
                    + " 		,CAST((1) AS bit) as grup "
                    + " 		,hcaz.ID_ORGANIZ  "
                    + " FROM gest_hgrupuri hcaz  "
                    + " 		LEFT JOIN gene_partener p ON p.cod_parten = hcaz.cod_cl   "
                    + " WHERE   "
                    + " 		hcaz.inchis = 0   "
                    + " 		AND hcaz.caz_fact = 0 "
                    + "     AND ( hcaz.datain_rez <= '" + data + "' AND hcaz.dataou_rez >= '" + data + "' )   "
                    + " ) a  "
                    + " WHERE 1=1 "
                    + cdWhere
                    + " ORDER BY etaj, pozitie ";

            stmt = pConSQL.prepareStatement(myQuery);
            for (int i = 0; i < whereParams.size(); i++)
                stmt.setString(i + 1, whereParams.get(i));
            ResultSet reSet = stmt.executeQuery();
            while (reSet.next()) {
                camere.get("etaj").add(reSet.getString("etaj"));
                camere.get("pozitie").add(reSet.getString("pozitie"));
                camere.get("den_cam").add(reSet.getString("den_cam"));
                camere.get("den_parten").add(reSet.getString("den_parten"));
                camere.get("den_stare").add(reSet.getString("den_stare"));
                camere.get("cod_cl").add(reSet.getString("cod_cl"));
                camere.get("nr_intern").add(reSet.getString("nr_intern"));
                camere.get("parin_grup").add(reSet.getString("parin_grup"));
                camere.get("copil_grup").add(reSet.getString("copil_grup"));
                camere.get("den_grup").add(reSet.getString("den_grup"));
                camere.get("grup").add(reSet.getString("grup"));
            }
            reSet.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Posted to the UI thread because this method runs on showCamere's worker thread. Rows
            // read before the error stay in the returned map.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TipPlata_cuNFC.this, "Eroare SQL", Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            // The statement is closed in every case, including after a failure.
            try {
                if (stmt != null) stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return camere;
    }


    /**
     * Posts the order number, the group flag and the stay number to "/transferCamera". It returns
     * true only for a non-null reply and false for construction or call errors.
     */
    public boolean transferCamera(String nr_intern, String grup, String nri_cazare) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("nri_comanda", nr_intern);
        parameters.put("grup", grup);
        parameters.put("nri_cazare", nri_cazare);
        API_Services api_services;
        try {
            String ipPort = myBiblio.daconfig("SERVER NODE");
            if (ipPort.isEmpty()) {
                ipPort = myBiblio.daconfig("SERVER SPRINGBOOT");
            }
            api_services = new API_Services(this, "POST", "/transferCamera", parameters, ipPort);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        try {
            String result = api_services.execute().get();
            return result != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Builds the room picker dialog. Its search button reloads through showCamere, and tapping a
     * room asks for confirmation before transferring. The first load starts as soon as the dialog
     * is shown.
     */
    public void selectezCamera() {
        AlertDialog.Builder myAlert = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        myAlert.setTitle("Selectare camera");
        View v = inflater.inflate(R.layout.popup_selectie_camera_hotel, null);
        myAlert.setView(v);

        txtCautareCamere = (EditText) v.findViewById(R.id.txtNumarCamera);
        cmdCautCamera = (Button) v.findViewById(R.id.cmdCautCamera);
        lstCamere = (ListView) v.findViewById(R.id.lstCamere);

        cmdCautCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PDiag = ProgressDialog.show(TipPlata_cuNFC.this, "Așteptați", "Afișare camere", true);
                showCamere();
            }
        });

        lstCamere.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads index position from the same camere map that CustomAdapter used to draw
                // the row, so the data matches the tapped line.
                String nr_camera = camere.get("den_cam").get(position);

                String grup = camere.get("grup").get(position);


                String nri_cazare = camere.get("nr_intern").get(position);

                // The activity's nr_intern is passed as the order, and the room's nr_intern as the
                // stay to transfer onto.
                showDaNuDialogTransfer("Doriti transferul comenzii pe camera " + nr_camera + "? ", nr_intern, grup, nri_cazare);

            }
        });

        myAlert.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        AlertDialog myDialog = myAlert.create();
        // Resizes the dialog when the keyboard opens, so the search box and list stay reachable.
        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        myDialog.show();

        PDiag = ProgressDialog.show(this, "Așteptați", "Afișare camere", true);
        showCamere();

    }

    /**
     * Asks for confirmation of the transfer. On Accept, it calls transferCamera(nr_intern, grup,
     * nri_comanda) and, only on success, returns the same result extras as the Accept button and
     * finishes.
     */
    private void showDaNuDialogTransfer(String text, String nr_intern, String grup, String nri_comanda) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Atenție!");
        builder.setMessage(text);

        // These listeners are empty on purpose; the real handlers are attached in onShow below.
        builder.setNegativeButton("Renunt",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.setPositiveButton("Accept",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        final AlertDialog dialog = builder.create();

        // Replacing the button handlers after show stops the dialog from closing itself on Accept,
        // so a failed transfer leaves it open with a message for another try.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (!transferCamera(nr_intern,grup, nri_comanda)) {
                            mesaj();
                            return;
                        }
                        dialog.dismiss();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("idplata", myIdplata.toString());
                        returnIntent.putExtra("suma_alta", editTextTip.getText().toString());
                        returnIntent.putExtra("cod_parten", myCod_parten);
                        returnIntent.putExtra("obiect", editTextObs.getText().toString());
                        setResult(RESULT_OK, returnIntent);
                        finish();

                    }
                });
                Button button2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

            }
        });
        // Taps outside and the back key can't close it; only the two buttons can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }


    /**
     * Reopens pConSQL from the hotel config when it is closed, then runs a test query. Any
     * exception, including a null connection at the start, triggers one more reconnect, and later
     * errors are only logged.
     */
    private void checkConnection() {


        boolean fac_reconect = false;
        try {

            if (pConSQL.isClosed()) {
                this.myBiblio.conectareSQL(
                        this.myBiblio.daconfig("USER SERVER HOTEL"),
                        this.myBiblio.daconfig("PAROLA SERVER HOTEL"),
                        this.myBiblio.daconfig("IP SERVER HOTEL"),
                        Integer.parseInt(this.myBiblio.daconfig("PORT SERVER HOTEL")),
                        this.myBiblio.daconfig("BAZA DE DATE HOTEL"),
                        this.myBiblio.daconfig("INSTANTA SERVER HOTEL")
                );
                // The connection object is read again after conectareSQL, so the field holds the
                // fresh connection.
                pConSQL = Biblio.getpSQLConn();
                if (pConSQL == null) {
                    return;
                }
                if (pConSQL.isClosed()) {
                    return;
                }
            }
            // The test query detects a connection that reports open but no longer works, and its
            // failure leads to the reconnect below.
            Statement stmt = pConSQL.createStatement();
            String test_querry = "SELECT slid FROM gene_genunit";
            stmt.executeQuery(test_querry);
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            fac_reconect = true;
        }

        if (fac_reconect) {
            try {
                this.myBiblio.conectareSQL(
                        this.myBiblio.daconfig("USER SERVER HOTEL"),
                        this.myBiblio.daconfig("PAROLA SERVER HOTEL"),
                        this.myBiblio.daconfig("IP SERVER HOTEL"),
                        Integer.parseInt(this.myBiblio.daconfig("PORT SERVER HOTEL")),
                        this.myBiblio.daconfig("BAZA DE DATE HOTEL"),
                        this.myBiblio.daconfig("INSTANTA SERVER HOTEL")
                );
                pConSQL = Biblio.getpSQLConn();
                if (pConSQL == null) {
                    return;
                }
                if (pConSQL.isClosed()) {
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
