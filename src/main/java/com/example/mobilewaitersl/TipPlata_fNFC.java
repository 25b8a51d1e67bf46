/*
 * Lets a waiter choose how a bill is paid and hands the choice back to the calling activity as a
 * result intent. The "PLATA RESTAURANT MULTIPLA" setting picks one of two modes. When it is ON,
 * onCreate builds one row per active payment mode, each with an amount field and a
 * fill-in-the-remainder button, and Accept stores the non-zero amounts in Biblio's shared id and
 * amount lists. When it is off, one mode is picked from a dialog and the total is split between a
 * cash field and an other-mode field that recompute each other on focus loss. Accept checks that
 * the amounts add up to the bill total; when the hotel application is GESTSEL and a CAZAR mode is
 * involved, it first opens a room picker and transfers the order to the chosen room or group
 * before finishing.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipPlata_fNFC extends Activity
{
	/**
	 * Single-mode amount for the chosen payment mode; editTextNum holds the cash part, and the
	 * focus listeners in onCreate keep the pair summing to the total.
	 */
	private	EditText	editTextTip ;
	private TextView	txtTip, txtTotal ;
	private	EditText	editTextNum ;
	private	EditText	editTextObs ;
	private	Button		cmdTip ;
	private	Button		cmdPartener ;
	/**
	 * Room picker widgets, bound again each time selectezCamera inflates its popup.
	 */
	private EditText	txtCautareCamere	;
	private ListView	lstCamere ;
	private	Button		cmdCautCamera ;

	private	Button		cmdAccept ;
	private	Button		cmdRenunt ;
	/**
	 * Progress dialog shown before each room load; showCamere dismisses it on the UI thread once
	 * the list adapter is set.
	 */
	private ProgressDialog PDiag;
	private View		modPlata ;
	private View		modPlataNum ;
	private	View		selectTip ;
	/**
	 * Current single-mode selection. set_tip_numerar sets it to cash, and aleg_plata's dialog sets
	 * it from a row of moduriPlata; myIdplata 0 selects the cash layout there.
	 */
	private	String		myDen_plata = "" ; 
	/**
	 * Partner code returned by aleg_parten, or empty when no partner was picked; it is sent back
	 * as "cod_parten".
	 */
	private	String		myCod_parten = "" ; 
	private	String		myCod_plata = "" ; 
	private	String		myDen_parten = "" ; 
	private	Integer		myIdplata = 0 ;
	private Biblio myBiblio;
	/**
	 * Direct JDBC connection, taken from Biblio only when baza_date_hotel_externa is true;
	 * checkConnection may replace it.
	 */
	private Connection pConSQL = null ;

	/**
	 * True only when "APLICATIE HOTEL" is GESTSEL and "TRANSFER CAZARE HOTEL GESTSEL" is not ON;
	 * it makes room lists come from SQL instead of the HTTP endpoint.
	 */
	boolean			baza_date_hotel_externa = false ;
	/**
	 * Order number taken from the starting intent and later sent to transferCamera as nri_comanda.
	 */
	String			nr_intern = "" ;
	String			id_organiz = "" ;

	/**
	 * Latest room list, held as parallel lists keyed by column name. The background thread in
	 * showCamere replaces it, and CustomAdapter and the row click read it by list position.
	 */
	Map<String, ArrayList<String>> camere ;
	
	/**
	 * Reads "total" and "nr_intern" from the starting intent, loads the payment modes, builds
	 * either the multi-mode rows or the single-mode split, then wires the shared buttons. "total"
	 * must be a decimal string, because every amount check parses txtTotal with Double.valueOf.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_plata);

		myBiblio = new Biblio(this);

		txtTotal = (TextView) findViewById(R.id.txtTotal) ;

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		txtTotal.setText(extras.getString("total")) ;
		nr_intern = extras.getString("nr_intern") ;

		if (!myBiblio.daconfig("SUBUNITATE HOTEL").isEmpty())
			id_organiz = myBiblio.daconfig("SUBUNITATE HOTEL") ;

		if (myBiblio.daconfig("APLICATIE HOTEL").contentEquals("GESTSEL"))
			if (!myBiblio.daconfig("TRANSFER CAZARE HOTEL GESTSEL").equals("ON"))
				baza_date_hotel_externa = true ;
		
		if (baza_date_hotel_externa)
		{
			pConSQL = Biblio.getpSQLConn();
		}

		// Must run before either layout branch, since both index into these lists; if loading
		// fails the lists are empty and no rows are built.
		moduriPlata = getModuriPlataActive();

		if (myBiblio.daconfig("PLATA RESTAURANT MULTIPLA").equalsIgnoreCase("ON")) {
			lLayoutModuriPlata = (LinearLayout) findViewById(R.id.lLayoutModuriPlata);

			// Each pass adds one horizontal row: label, amount field and difference button. The
			// field and button are keyed by codplata, so two modes sharing a code end up with the
			// later widgets in the maps.
			for(int i=0; i<moduriPlata.get("denplata").size(); i++) {
				String denPlata = moduriPlata.get("denplata").get(i) ;
				String tip = moduriPlata.get("tip").get(i) ;
				String cod_plata = moduriPlata.get("codplata").get(i) ;

				// Creating a LinearLayout
				LinearLayout layoutParinte = new LinearLayout(this);
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				layoutParam.setMargins(0, 10, 0, 10);
				layoutParinte.setOrientation(LinearLayout.HORIZONTAL);
				layoutParinte.setLayoutParams(layoutParam);

				// Adding TextView moduri plata
				LinearLayout.LayoutParams layoutTextView = new LinearLayout.LayoutParams(Biblio.getDpValue(125, this), ViewGroup.LayoutParams.MATCH_PARENT);
				TextView tv1 = new TextView(this);
				tv1.setGravity(Gravity.CENTER);
				tv1.setText(denPlata.trim());
				// An empty tip column marks a mode that verificari counts as non-fiscal; such
				// labels are drawn white, the others in the TPLATA color.
				if (tip.isEmpty())
					tv1.setTextColor(Color.WHITE) ;
				else
					tv1.setTextColor(getResources().getColor(R.color.TPLATA)) ;
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tv1.setLayoutParams(layoutTextView);
				layoutParinte.addView(tv1);

				// Adding EditTExt
				EditText et1 = new EditText(this);
				et1.setTextColor(Color.WHITE) ;
				et1.setGravity(Gravity.CENTER);
				et1.setEms(7);
				et1.setSelectAllOnFocus(true);
				et1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				// Starting at "0" lets the sums parse before the user types anything.
				et1.setText("0");
				layoutParinte.addView(et1);

				editTextsPreluareDiferenta.put(cod_plata, et1);

				// Adding button
				Button btn1 = new Button(this);
				btn1.setGravity(Gravity.CENTER);
				btn1.setText("Preluare diferen\u021b\u0103");
				btn1.setTextColor(Color.WHITE) ;
				// The anonymous subclass replaces the empty onClick of ClickListenerCustomModPlata
				// and reads cod_plata_buton, so each button keeps the code of its own row.
				btn1.setOnClickListener(new ClickListenerCustomModPlata(cod_plata)
				{
					@Override
					public void onClick(View v) {
						// Runs first so blank or "." fields become "0" and Double.valueOf does not
						// fail on them.
						completezZero();
						BigDecimal sumaTuturor = BigDecimal.ZERO;
						// Sums every row except this one; e.g. total 100 with other rows 30 and 20
						// gives 50 for this row.
						for (int i = 0; i < moduriPlata.get("denplata").size(); i++) {
							String cod_plata_it = moduriPlata.get("codplata").get(i);
							if (!cod_plata_it.contentEquals(cod_plata_buton)) {
								sumaTuturor = sumaTuturor.add(BigDecimal.valueOf(Double.valueOf(editTextsPreluareDiferenta.get(cod_plata_it).getText().toString()).doubleValue()));
							}
						}

						BigDecimal total = BigDecimal.valueOf(Double.valueOf(txtTotal.getText().toString()).doubleValue());
						BigDecimal diferenta = total.subtract(sumaTuturor);
						// If the other rows already exceed the total, e.g. 120 against 100, the
						// -20 is replaced by 0 with a toast.
						if (diferenta.compareTo(BigDecimal.ZERO) < 0) {
							Toast.makeText(TipPlata_fNFC.this, "Nu se accepta sume negative!", Toast.LENGTH_SHORT).show();
							diferenta = BigDecimal.ZERO;
						}
						editTextsPreluareDiferenta.get(cod_plata_buton).setText(diferenta.toString());
					}
				});
				layoutParinte.addView(btn1);

				butoanePreluareDiferenta.put(cod_plata, btn1) ;
				
				// Add layoutParinte with all the Views to the layoutParent
				lLayoutModuriPlata.addView(layoutParinte);
			}

			aleg_plata() ;
			
		} else {
			modPlata = findViewById(R.id.modPlata);
			modPlata.setVisibility(View.VISIBLE);
			modPlataNum = findViewById(R.id.modPlataNum);
			modPlataNum.setVisibility(View.VISIBLE);
			selectTip = findViewById(R.id.selectTip);
			selectTip.setVisibility(View.VISIBLE);
			editTextTip = (EditText) findViewById(R.id.editTextTip);
			editTextNum = (EditText) findViewById(R.id.editTextNum);

			// When the other-mode field loses focus, cash becomes total minus that amount; e.g. 30
			// on a total of 100 gives cash 70.
			editTextTip.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						if (editTextTip.getText().toString().compareTo("") == 0)
							editTextTip.setText("0");
						BigDecimal altTip = BigDecimal.valueOf(Double.valueOf(editTextTip.getText().toString()).doubleValue());
						BigDecimal total = BigDecimal.valueOf(Double.valueOf(txtTotal.getText().toString()).doubleValue());
						BigDecimal numerar = total.subtract(altTip);
						editTextNum.setText(numerar.toString());
						// An amount above the total, e.g. 120 on 100, is clamped: the other field
						// takes the full total and cash becomes 0.
						if (altTip.compareTo(total) > 0) {
							Toast.makeText(getApplicationContext(), "Suma introdusa este mai mare decat totalul notei!", Toast.LENGTH_LONG).show();
							editTextTip.setText(txtTotal.getText().toString());
							editTextNum.setText("0");
						}
					}
				}

			});
			// Reverse direction: leaving the cash field sets the other amount to total minus cash.
			// There is no upper check here, so cash 120 on 100 writes -20.
			editTextNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						if (editTextNum.getText().toString().compareTo("") == 0)
							editTextNum.setText("0");
						BigDecimal numerar = BigDecimal.valueOf(Double.valueOf(editTextNum.getText().toString()).doubleValue());
						BigDecimal total = BigDecimal.valueOf(Double.valueOf(txtTotal.getText().toString()).doubleValue());
						BigDecimal altTip = total.subtract(numerar);
						editTextTip.setText(altTip.toString());
					}
				}

			});
			txtTip = (TextView) findViewById(R.id.txtTip);
			cmdTip = (Button) findViewById(R.id.cmdTipPlata);

			cmdTip.setOnClickListener(new OnClickListener() {
				public void onClick(View vw) {
					aleg_plata();
				}
			});

			// Starts in cash mode with the whole total in the disabled cash field.
			set_tip_numerar();
		}

		editTextObs = (EditText) findViewById(R.id.editTextObs);

		txtTotal = (TextView) findViewById(R.id.txtTotal);
		cmdPartener = (Button) findViewById(R.id.cmdPartener);

		cmdAccept = (Button) findViewById(R.id.cmdAccept);
		cmdRenunt = (Button) findViewById(R.id.cmdRenunt);



		// Permits all operations for this thread's StrictMode policy, so blocking calls made on
		// the UI thread, such as transferCamera waiting with get(), are not flagged by the policy.
		if (Build.VERSION.SDK_INT > 9)
		{

		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

		    StrictMode.setThreadPolicy(policy);

		}


	    cmdRenunt.setOnClickListener(new OnClickListener() {
	        public void onClick(View vw) {
                finish() ;
	        }
	    })     ;

		cmdAccept.setOnClickListener(new OnClickListener()
		{
			public void onClick(View vw)
			{
				// The server connection is tested before any validation; on failure only a message
				// is shown and nothing is changed.
				if (myBiblio.testConexiuneAPI())
				{
					cmdAcceptAction();
				}
				else
				{
					MessageDisplayer.displayMessage(TipPlata_fNFC.this, "Atentie!",
										"Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
				}

			}
		}) ;

		cmdPartener.setOnClickListener(new OnClickListener() {
			public void onClick(View vw) {
				aleg_partener();
			}
		});
	}

	/**
	 * Resets the selection to cash with id 0 and code NUMER, hides the other-mode panel, and puts
	 * the whole total in the cash field with editing disabled. It uses widgets that are bound only
	 * in single mode.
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
	 * Normalises the inputs, validates them, checks that the modes may be combined, then either
	 * opens room selection or finishes with the result. The order matters: memoreazaId_Suma fills
	 * the shared lists that the combination and CAZAR checks read.
	 */
	public void cmdAcceptAction() {

		if (myBiblio.daconfig("PLATA RESTAURANT MULTIPLA").equalsIgnoreCase("ON")) {
			completezZero();
			memoreazaId_Suma();
		} else {
			// The cash field may still hold focus when Accept is tapped, so its listener has not
			// run yet; the other amount is recomputed here from cash.
			if (editTextNum.getText().toString().compareTo("") == 0)
				editTextNum.setText("0");
			BigDecimal numerar = BigDecimal.valueOf(Double.valueOf(editTextNum.getText().toString()).doubleValue());
			BigDecimal total = BigDecimal.valueOf(Double.valueOf(txtTotal.getText().toString()).doubleValue());
			BigDecimal altTip = total.subtract(numerar);
			editTextTip.setText(altTip.toString());
		}

		// In multi mode the shared Biblio lists have already been refilled at this point, even
		// when validation then fails.
		if (!verificari()) {
			return;
		}

		if (myBiblio.daconfig("PLATA RESTAURANT MULTIPLA").equalsIgnoreCase("ON")) {
			// Applies only when more than one mode has a non-zero amount, so a nu_combin mode used
			// alone passes.
			if (Biblio.myPublicId_plata.size() > 1) {
				int potCombinaPlati = potCombinaModurileDePlata();
				if (potCombinaPlati != -1) {
					Toast.makeText(this, "Modul de plata " + moduriPlata.get("denplata").get(potCombinaPlati) + " nu poate fi combinat cu alte moduri de plata!", Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		// Room selection is needed under GESTSEL when the single selection has code CAZAR, or when
		// any non-zero multi-mode amount belongs to a CAZAR mode.
		if ((myBiblio.daconfig("APLICATIE HOTEL").contentEquals("GESTSEL")) &&
				(myCod_plata.contentEquals("CAZAR") || (amPlataLaCazare())))
			selectezCamera();
		else
		{
			// In multi mode myIdplata keeps its starting 0 and "suma_alta" is empty, because the
			// chosen modes travel through Biblio.myPublicId_plata and myPublicSuma_plata.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("idplata", myIdplata.toString());
			if (myBiblio.daconfig("PLATA RESTAURANT MULTIPLA").equalsIgnoreCase("ON")) {
				returnIntent.putExtra("suma_alta", "");
			} else {
				returnIntent.putExtra("suma_alta", editTextTip.getText().toString());
			}
			returnIntent.putExtra("cod_parten", myCod_parten);
			returnIntent.putExtra("obiect", editTextObs.getText().toString());
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	/**
	 * Maps each stored payment id back to its row by string comparison of idplata and returns true
	 * at the first row whose code is CAZAR. It returns false unless the setting is exactly "ON".
	 */
	private boolean amPlataLaCazare() {
		if (!myBiblio.daconfig("PLATA RESTAURANT MULTIPLA").contentEquals("ON"))
			return(false) ;

		if (Biblio.myPublicId_plata.size() != 0) {
			for (Integer i : Biblio.myPublicId_plata) {
				if (moduriPlata.get("idplata").contains(Integer.toString(i))) {
					int index = moduriPlata.get("idplata").indexOf(Integer.toString(i));

					if (moduriPlata.get("codplata").get(index).contentEquals("CAZAR"))
						return (true);
				}
			}
		}

		return(false) ;
	}

	/**
	 * Returns the moduriPlata row index of the first stored mode whose nu_combin is "true", or -1
	 * if none is; the caller uses the index to name the mode in its message.
	 */
	private int potCombinaModurileDePlata() {
		if (Biblio.myPublicId_plata.size() != 0) {
			for (Integer i : Biblio.myPublicId_plata) {
				if (moduriPlata.get("idplata").contains(Integer.toString(i))) {
					int index = moduriPlata.get("idplata").indexOf(Integer.toString(i));

					if (moduriPlata.get("nu_combin").get(index).contentEquals("true"))
						return (index);
				}
			}
		}

		return(-1) ;
	}

	/**
	 * Opens a list only in single mode with at least two modes; otherwise nothing changes and the
	 * cash default stays. The initial checked item is row 1.
	 */
	public void aleg_plata() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (!myBiblio.daconfig("PLATA RESTAURANT MULTIPLA").equalsIgnoreCase("ON") && (moduriPlata.get("denplata").size() > 1)) {
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_list_item_1, moduriPlata.get("denplata"));

			builder.setTitle("Alegeti modul de plata")
					.setSingleChoiceItems(arrayAdapter, 1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									myDen_plata = moduriPlata.get("denplata").get(which);
									myCod_plata = moduriPlata.get("codplata").get(which);
									myIdplata = Integer.parseInt(moduriPlata.get("idplata").get(which));

									cmdTip.setText(myDen_plata);
									txtTip.setText(myDen_plata);
									// Id 0 is the cash layout; any other id puts the whole total
									// in the other-mode field and 0 in cash, e.g. 100 and 0.
									if (myIdplata == 0) {
										modPlata.setVisibility(View.INVISIBLE);
										editTextNum.setText(txtTotal.getText()	.toString());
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
	 * Request code 1 is the one onActivityResult matches.
	 */
	public void aleg_partener() {
		Intent intent = new Intent(this
				.getBaseContext(), aleg_parten.class);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the presence of data is checked, not resultCode; an intent without these extras
		// sets both partner fields to null.
		if (requestCode == 1 && data != null) {

			myCod_parten = data.getStringExtra("myCod_parten");
			myDen_parten = data.getStringExtra("myDen_parten");
			cmdPartener.setText(myDen_parten);

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Same split as the other-mode focus listener without the clamp: cash = total - other, e.g.
	 * 100 - 30 = 70.
	 */
	public void calcSuma() {
		if (editTextTip.getText().toString().compareTo("") == 0)
			editTextTip.setText("0");

		BigDecimal altTip = BigDecimal.valueOf(Double.valueOf(editTextTip.getText().toString()).doubleValue());

		BigDecimal total = BigDecimal.valueOf(Double.valueOf(txtTotal.getText().toString()).doubleValue());

		BigDecimal numerar = total.subtract(altTip);
		editTextNum.setText(numerar.toString());
	}

	/**
	 * Returns false after showing a toast when the amounts are not acceptable. Multi mode needs
	 * the row sum to equal the total and forbids positive amounts on both fiscal and non-fiscal
	 * modes; single mode needs a chosen mode and other plus cash equal to the total.
	 */
	private boolean verificari() {

		if (myBiblio.daconfig("PLATA RESTAURANT MULTIPLA").equalsIgnoreCase("ON")) {
			BigDecimal sumaTuturor = BigDecimal.ZERO;
			// Each value goes through BigDecimal.valueOf(double), which uses the double's shortest
			// decimal text, so 0.1 and 0.2 add to exactly 0.3 and match a total of 0.3.
			for (int i = 0; i < moduriPlata.get("denplata").size(); i++) {
				String cod_plata_it = moduriPlata.get("codplata").get(i);
				sumaTuturor = sumaTuturor.add(BigDecimal.valueOf(Double.valueOf(editTextsPreluareDiferenta.get(cod_plata_it).getText().toString()).doubleValue()));
			}

			BigDecimal total = BigDecimal.valueOf(Double.valueOf(txtTotal.getText().toString()).doubleValue());
			// compareTo ignores scale, so 100 and 100.0 count as equal.
			if (total.compareTo(sumaTuturor) != 0) {
				Toast.makeText(this, "Suma este diferita de totalul notei!", Toast.LENGTH_LONG).show();
				return (false);
			}

			// Rebuilt in row order so index i lines up with the tip list checked below.
			valoriGrupateList = new ArrayList<Double>() ;
			for (int i = 0; i < moduriPlata.get("denplata").size(); i++) {
				String cod_plata_it = moduriPlata.get("codplata").get(i);
				BigDecimal valModPlata = BigDecimal.valueOf(Double.valueOf(editTextsPreluareDiferenta.get(cod_plata_it).getText().toString()).doubleValue());
				valoriGrupateList.add(Double.valueOf(valModPlata.doubleValue())) ;
			}

			boolean nefiscale = false ;
			boolean fiscale = false ;
			// A non-empty tip marks a fiscal mode. With rows of 60 fiscal and 40 non-fiscal both
			// flags are set and the payment is refused; zero amounts never set a flag.
			for (int i = 0; i < moduriPlata.get("tip").size(); i++) {
				if (moduriPlata.get("tip").get(i).compareToIgnoreCase("") != 0 && (valoriGrupateList.get(i) > 0.00)) {
					fiscale = true ;
				}
				if (moduriPlata.get("tip").get(i).compareToIgnoreCase("") == 0 && (valoriGrupateList.get(i) > 0.00)) {
					nefiscale = true ;
				}
			}

			if (fiscale && nefiscale) {
				Toast.makeText(this, "Nu puteti combina moduri de plata fiscale cu nefiscale!", Toast.LENGTH_SHORT).show() ;
				return (false) ;
			}

		} else {
			// A "..." label on the mode button is the not-chosen state.
			if (cmdTip.getText().toString().compareTo("...") == 0) {
				Toast.makeText(this, "Selectati un mod de plata!",	Toast.LENGTH_SHORT).show();
				return (false);
			}

			if (editTextTip.getText().toString().compareTo("") == 0)
				editTextTip.setText("0");

			if (editTextNum.getText().toString().compareTo("") == 0)
				editTextNum.setText("0");

			BigDecimal altTip = BigDecimal.valueOf(Double.valueOf(editTextTip.getText().toString()).doubleValue());
			BigDecimal total = BigDecimal.valueOf(Double.valueOf(txtTotal.getText().toString()).doubleValue());
			BigDecimal numerar = BigDecimal.valueOf(Double.valueOf(editTextNum.getText().toString()).doubleValue());
			altTip = altTip.add(numerar);

			if (total.compareTo(altTip) != 0) {
				Toast.makeText(this, "Suma este diferita de totalul notei!",	Toast.LENGTH_SHORT).show();
				return (false);
			}
		}

		return (true);
	}
	/**
	 * Shown when transferCamera reports failure; the confirmation dialog stays open.
	 */
	private void mesaj() {
		Toast.makeText(this, "Nu exista conexiune la internet!",
				Toast.LENGTH_LONG).show();

	}

	/**
	 * Only blank or "." fields become "0"; this runs before every multi-mode sum so those values
	 * parse.
	 */
	public void completezZero()
	{
		for (int i = 0; i < moduriPlata.get("denplata").size(); i++) {
			String cod_plata_it = moduriPlata.get("codplata").get(i) ;
			EditText editText_it = editTextsPreluareDiferenta.get(cod_plata_it) ;

			if  ((editText_it.getText().toString().compareToIgnoreCase("") == 0) ||
					(editText_it.getText().toString().compareToIgnoreCase(".") == 0)) {
				editText_it.setText("0");
			}
		}
	}

	/**
	 * Clears and refills Biblio's shared lists in row order with the id and amount of each row
	 * whose amount is not zero, so both lists stay index-aligned. Rows of 60, 0 and 40 store the
	 * first and third ids with sums 60 and 40.
	 */
	private void memoreazaId_Suma()
	{
		BigDecimal valoarePlata ;
		Biblio.myPublicSuma_plata.clear();
		Biblio.myPublicId_plata.clear();

		for (int i = 0; i < moduriPlata.get("denplata").size(); i++) {
			String cod_plata_it = moduriPlata.get("codplata").get(i) ;
			 valoarePlata = BigDecimal.valueOf(Double.valueOf(editTextsPreluareDiferenta.get(cod_plata_it).getText().toString()).doubleValue());
			 if (valoarePlata.compareTo(BigDecimal.ZERO) != 0)
			 {
				Biblio.myPublicId_plata.add(Integer.parseInt(moduriPlata.get("idplata").get(i))) ;
				Biblio.myPublicSuma_plata.add(valoarePlata) ;
			 }
		}
	}

	/**
	 * Asks the server endpoint for rooms on today's date (yyyyMMdd) in id_organiz that match the
	 * search text. It blocks on execute().get(), so it is called from showCamere's background
	 * thread. A null reply or an empty parsed map returns null, which the adapter shows as zero
	 * rows.
	 */
	public Map<String, ArrayList<String>> getCamere(String txtCautare)
	{
		Map<String, String>	parameters = new HashMap<String, String>() ;
		API_Services			api_services = null ;

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd") ;
		parameters.put("data", df.format(new Date())) ;
		parameters.put("id_organiz", id_organiz) ;
		parameters.put("searchTxt", txtCautare) ;

		try {
			// The server address comes from "SERVER NODE", with "SERVER SPRINGBOOT" used when that
			// is empty.
			String ipPort = myBiblio.daconfig("SERVER NODE");
			if (ipPort.isEmpty()) {
				ipPort = myBiblio.daconfig("SERVER SPRINGBOOT");
			}
			api_services = new API_Services(this, "POST", "/get_camere_hotel_la_data", parameters, ipPort) ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}
		String	myRetVal = "" ;
		try {
			myRetVal = api_services.execute().get() ;
			if (myRetVal == null) {
				return(null) ;
			}
		} catch (Exception e) {
			e.printStackTrace() ;
		}

		Map<String, ArrayList<String>>	sqlResult = Biblio.getSqlResult(myRetVal) ;
		if (sqlResult.keySet().size() == 0)
			return (null) ;

		return (sqlResult) ;
	}

	/**
	 * Queries the hotel database directly. It always returns the map with all eleven column lists;
	 * they stay empty when nothing matches or the query fails.
	 */
	public Map<String, ArrayList<String>> getCamereSQL(String txtCautare)
	{
		Map<String, ArrayList<String>>	camere = new HashMap<String, ArrayList<String>>() ;
		camere.put("etaj", new ArrayList<String>()) ;
		camere.put("pozitie", new ArrayList<String>()) ;
		camere.put("den_cam", new ArrayList<String>()) ;
		camere.put("den_parten", new ArrayList<String>()) ;
		camere.put("den_stare", new ArrayList<String>()) ;
		camere.put("cod_cl", new ArrayList<String>()) ;
		camere.put("nr_intern", new ArrayList<String>()) ;
		camere.put("parin_grup", new ArrayList<String>()) ;
		camere.put("copil_grup", new ArrayList<String>()) ;
		camere.put("den_grup", new ArrayList<String>()) ;
		camere.put("grup", new ArrayList<String>()) ;

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd") ;
		String	data = df.format(new Date()) ;

		// Runs first because it may reconnect and replace pConSQL before the statement is
		// prepared.
		checkConnection() ;

		String	cdWhere = "" ;
		ArrayList<String>	whereParams = new ArrayList<String>() ;
		// A search matches the room name exactly or the partner name as a substring; e.g. "12"
		// matches room 12 and any partner containing 12.
		if (!txtCautare.isEmpty())
		{
			cdWhere = "AND (a.den_cam = ? OR a.den_parten LIKE ?) " ;
			whereParams.add(txtCautare) ;
			whereParams.add("%" + txtCautare + "%") ;
		}
		if (!id_organiz.isEmpty())
		{
			cdWhere = cdWhere + " AND a.id_organiz = ? " ;
			whereParams.add(id_organiz) ;
		}

		PreparedStatement stmt = null ;
		try {
			// Occupied rooms whose reservation range covers today, with dataou still '19000101'
			// and datain after it, are unioned with open, not-invoiced groups whose range covers
			// today. Groups sort last with etaj and pozitie 99.
			String	myQuery =
				" SELECT * FROM " +
				" 	(SELECT " +
				"   	hc.etaj " +
				"   	,hc.pozitie " +
				"   	,hc.den_cam " +
				"   	,COALESCE(p.den_parten, SPACE(20)) AS den_parten " +
				"   	,COALESCE(hs.den_stare, SPACE(20)) as den_stare " +
				"   	,hcaz.cod_cl " +
				"   	,hcaz.nr_intern " +
				"   	,hcaz.parin_grup " +
				"   	,hcaz.copil_grup " +
				"   	,SPACE(40) as den_grup " +
				"   	,CAST((0) AS bit) as grup " +
				"		,hcaz.ID_ORGANIZ " +
				" 	FROM gest_hcazari hcaz " +
				"   		LEFT JOIN gene_partener p ON p.cod_parten = hcaz.cod_cl " +
				"   	,gest_hcamere hc " +
				"   		LEFT JOIN gest_hstari hs ON hs.cod_stare = hc.cod_stare " +
				"  	WHERE hc.inactiv = 0 " +
				"   	AND hc.cod_cam = hcaz.cod_cam " +
				" 	    AND ( hcaz.datain_rez <= ? AND hcaz.dataou_rez >= ? ) " +
				"   	AND hcaz.dataou = '19000101' " +
				"    	AND hcaz.datain > '19000101' " +
				" UNION ALL " +
				" 	SELECT " +
				"   	99 as etaj " +
				"   	,99 as pozitie " +
				"   	,'GRUP' as den_cam " +
				"   	,COALESCE(p.den_parten, SPACE(20)) AS den_parten " +
				"   	,SPACE(20) as den_stare " +
				"   	,hcaz.cod_cl " +
				"   	,hcaz.nr_intern " +
				"   	,CAST((0) AS bit) as parin_grup " +
				"   	,CAST((0) AS bit) as copil_grup " +
				"   	,hcaz.den_grup " +
				"   	,CAST((1) AS bit) as grup " +
				"		,hcaz.ID_ORGANIZ " +
				" 	FROM gest_hgrupuri hcaz " +
				"   		LEFT JOIN gene_partener p ON p.cod_parten = hcaz.cod_cl " +
				"  	WHERE " +
				"   	hcaz.inchis = 0 " +
				"   	AND hcaz.caz_fact = 0 " +
				" 	    AND ( hcaz.datain_rez <= ? AND hcaz.dataou_rez >= ? ) " +
				" 	) a " +
				"WHERE 1=1 " + cdWhere + " " +
				"ORDER BY etaj, pozitie "
				;

			stmt = pConSQL.prepareStatement(myQuery) ;
			int	paramIdx = 1 ;
			// The four date placeholders of the union come first, then the optional filters in the
			// order they were added to cdWhere.
			for (int i = 0; i < 4; i++)
				stmt.setString(paramIdx++, data) ;
			for (String param : whereParams)
				stmt.setString(paramIdx++, param) ;

			ResultSet reSet  = stmt.executeQuery() ;

			while (reSet.next())
			{
				camere.get("etaj").add(reSet.getString("etaj")) ;
				camere.get("pozitie").add(reSet.getString("pozitie")) ;
				camere.get("den_cam").add(reSet.getString("den_cam")) ;
				camere.get("den_parten").add(reSet.getString("den_parten")) ;
				camere.get("den_stare").add(reSet.getString("den_stare")) ;
				camere.get("cod_cl").add(reSet.getString("cod_cl")) ;
				camere.get("nr_intern").add(reSet.getString("nr_intern")) ;
				camere.get("parin_grup").add(reSet.getString("parin_grup")) ;
				camere.get("copil_grup").add(reSet.getString("copil_grup")) ;
				camere.get("den_grup").add(reSet.getString("den_grup")) ;
				camere.get("grup").add(reSet.getString("grup")) ;
			}
			reSet.close() ;
		} catch (Exception e) {
	      e.printStackTrace() ;
			// This runs off the UI thread, so the toast is posted through runOnUiThread; rows read
			// before the failure are still returned.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(TipPlata_fNFC.this, "Eroare SQL", Toast.LENGTH_SHORT).show();
				}
			});
		} finally {
			try {
				if (stmt != null)
					stmt.close() ;
			} catch (Exception e) {
				e.printStackTrace() ;
			}
		}

		return (camere) ;
	}

	/**
	 * Posts the order number, group flag and stay number to the transfer endpoint. It returns true
	 * for any non-null reply without reading its content, and false on a setup error, an exception
	 * or a null reply. It blocks the calling thread, which is the UI thread when called from the
	 * confirmation dialog.
	 */
	public	boolean	transferCamera(String nr_intern, String grup, String nri_cazare)
	{
		Map<String, String>	parameters = new HashMap<String, String>() ;
		API_Services			api_services = null ;

		parameters.put("nri_comanda", nr_intern) ;
		parameters.put("grup", grup) ;
		parameters.put("nri_cazare", nri_cazare) ;

		try {
			String ipPort = myBiblio.daconfig("SERVER NODE");
			if (ipPort.isEmpty()) {
				ipPort = myBiblio.daconfig("SERVER SPRINGBOOT");
			}
			api_services = new API_Services(this, "POST", "/transferCamera", parameters, ipPort) ;
		} catch (Exception e) {
			e.printStackTrace() ;
			return(false) ;
		}
		String	myRetVal ;
		try {
			myRetVal = api_services.execute().get() ;
			if (myRetVal == null) {
				return(false) ;
			}
		} catch (Exception e) {
			e.printStackTrace() ;
			return(false) ;
		}

		return(true) ;
	}

	/**
	 * Opens the room picker and loads the room list once with the empty search text. Tapping a row
	 * asks for confirmation, and a confirmed transfer also returns the payment result.
	 */
	public void selectezCamera()
	{
		AlertDialog.Builder 	builder = new AlertDialog.Builder(this) ;
		LayoutInflater 			inflater = this.getLayoutInflater() ;
		View					v ;

		builder.setTitle("Selectare camera") ;

		v = inflater.inflate(R.layout.popup_selectie_camera_hotel, null) ;
		builder.setView(v) ;

		txtCautareCamere	= (EditText) v.findViewById(R.id.txtNumarCamera) ;
		cmdCautCamera		= (Button) v.findViewById(R.id.cmdCautCamera) ;
		lstCamere			= (ListView)v.findViewById(R.id.lstCamere) ;

	    cmdCautCamera.setOnClickListener(new OnClickListener()
		{
			public void onClick(View vw)
			{
				// Each search shows a new progress dialog before loading, which showCamere
				// dismisses when the list is set.
				PDiag = ProgressDialog.show(TipPlata_fNFC.this, "Așteptați", "Afișare camere", true);

				showCamere();
			}
		}) ;

		lstCamere.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes the current camere lists, which match the rows the adapter
				// was built from.
				String nr_camera = camere.get("den_cam").get(position) ;
				String grup = camere.get("grup").get(position) ;
				String nri_cazare = camere.get("nr_intern").get(position) ;

				showDaNuDialogTransfer("Doriti transferul comenzii pe camera " + nr_camera + "? ", nr_intern, grup, nri_cazare);
			}
		}) ;

		builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();

		PDiag = ProgressDialog.show(TipPlata_fNFC.this, "Așteptați", "Afișare camere", true)	;

		showCamere()	;
	}

	/**
	 * nri_comanda here carries the stay number from the tapped row and is sent as nri_cazare,
	 * while nr_intern is the order number. On a successful transfer it returns the same result
	 * extras as cmdAcceptAction and finishes.
	 */
	private void showDaNuDialogTransfer(String text, final String nr_intern, final String grup, final String nri_comanda)
	{
		AlertDialog.Builder builder ;

		builder = new AlertDialog.Builder(this);
		builder.setTitle("Atenție!");
		builder.setMessage(text);

		builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		final AlertDialog dialog = builder.create();

		// The button handlers are replaced once shown, so the dialog closes only where dismissed explicitly
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// On failure the dialog stays open, so the user can retry or cancel.
						if (!transferCamera(nr_intern, grup, nri_comanda)) {
							mesaj();
							return;
						}
						dialog.dismiss();
						Intent returnIntent = new Intent();
						returnIntent.putExtra("idplata", myIdplata.toString());
						if (myBiblio.daconfig("PLATA RESTAURANT MULTIPLA").equalsIgnoreCase("ON")) {
							returnIntent.putExtra("suma_alta", "");
						} else {
							returnIntent.putExtra("suma_alta", editTextTip.getText().toString());
						}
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
		// With cancel-on-outside-touch and cancelable both off, only the two buttons close this
		// dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();
	}

	/**
	 * Loads the rooms on a new thread from SQL or HTTP depending on baza_date_hotel_externa, then
	 * sets a fresh adapter and dismisses PDiag on the UI thread. Callers must show PDiag first.
	 */
	private	void showCamere()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				if (baza_date_hotel_externa)
					camere = getCamereSQL(txtCautareCamere.getText().toString()) ;
				else
					camere = getCamere(txtCautareCamere.getText().toString()) ;

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						CustomAdapter 	customAdapter = new CustomAdapter() ;

						lstCamere.setAdapter(customAdapter) ;
						PDiag.dismiss();
					}
				});
			}
		}).start();
	}

	/**
	 * Row count follows the pozitie list, and each row is a newly inflated view showing room,
	 * client and a group marker.
	 */
	class CustomAdapter extends BaseAdapter
	{

		public int getCount()
		{
			if (camere != null)
				return (camere.get("pozitie").size()) ;
			else
				return(0) ;
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View myView = getLayoutInflater().inflate(R.layout.row, null) ;

			TextView mainText   = (TextView) myView.findViewById(R.id.mainText);
			TextView subText1 = (TextView) myView.findViewById(R.id.subText1);
			TextView subText2 = (TextView) myView.findViewById(R.id.subText2);

			mainText.setText("Camera: " + camere.get("den_cam").get(position));
			mainText.setTextColor(Color.BLACK);
			subText1.setText("Client: " + camere.get("den_parten").get(position));

			// The group flag is accepted as "1" or as "true" in any case, so it matches either
			// text form the source returns.
			if (camere.get("grup").get(position).contentEquals("1") || camere.get("grup").get(position).toUpperCase().contentEquals("TRUE"))
			{
				subText2.setText("Grup") ;
				myView.setBackgroundColor(Color.parseColor("#e0ffff"));
			}

			subText1.setTextColor(Color.BLACK);
			subText2.setTextColor(Color.RED);

			return myView;
		}
	}

	/**
	 * Makes sure pConSQL can run queries. A closed connection is reopened with the hotel settings,
	 * then a probe query runs; any exception in either step triggers one more reconnect. A null
	 * connection also lands in the catch, since isClosed then throws.
	 */
	private void checkConnection() {
		boolean fac_reconect = false ;

		try {
			if (pConSQL.isClosed()) {
				myBiblio.conectareSQL(
						myBiblio.daconfig("USER SERVER HOTEL"),
						myBiblio.daconfig("PAROLA SERVER HOTEL"),
						myBiblio.daconfig("IP SERVER HOTEL"),
						Integer.parseInt(myBiblio.daconfig("PORT SERVER HOTEL")),
						myBiblio.daconfig("BAZA DE DATE HOTEL"), myBiblio.daconfig("INSTANTA SERVER HOTEL"));
				// The connection is read again from Biblio after connecting; if it is still null
				// or closed, the method returns without the probe.
				pConSQL = Biblio.getpSQLConn();
				if (pConSQL == null) {
					return;
				}

				if (pConSQL.isClosed()) {
					return;
				}
			}

			Statement stmt = pConSQL.createStatement();
			stmt.executeQuery("SELECT slid FROM gene_genunit");
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			fac_reconect = true ;
		}

		if (fac_reconect) {
			try {
				myBiblio.conectareSQL(
						myBiblio.daconfig("USER SERVER HOTEL"),
						myBiblio.daconfig("PAROLA SERVER HOTEL"),
						myBiblio.daconfig("IP SERVER HOTEL"),
						Integer.parseInt(myBiblio.daconfig("PORT SERVER HOTEL")),
						myBiblio.daconfig("BAZA DE DATE HOTEL"), myBiblio.daconfig("INSTANTA SERVER HOTEL"));
				pConSQL = Biblio.getpSQLConn();
				if (pConSQL == null) {
					return;
				}

				if (pConSQL.isClosed()) {
					return;
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		}
	}


	private	LinearLayout lLayoutModuriPlata ;
	/**
	 * Active payment modes as parallel lists keyed by column name; index i describes the same mode
	 * in every list.
	 */
	Map<String, ArrayList<String>> moduriPlata ;
	Map<String, Button>	butoanePreluareDiferenta = new LinkedHashMap<String, Button>() ;
	/**
	 * Amount field of each multi-mode row, keyed by codplata; insertion order follows the rows.
	 */
	Map<String, EditText>	editTextsPreluareDiferenta = new LinkedHashMap<String, EditText>() ;
	/**
	 * Amount of each row in row order, rebuilt by verificari.
	 */
	private ArrayList<Double> valoriGrupateList ;

	/**
	 * Holds one payment code for a row button; its onClick does nothing, and onCreate's subclass
	 * supplies the behaviour.
	 */
	public class ClickListenerCustomModPlata implements View.OnClickListener {
		String cod_plata_buton = "";

		public ClickListenerCustomModPlata(String cod_plata) {
			cod_plata_buton = cod_plata;
		}

		@Override
		public void onClick(View v) {

		}
	}

	/**
	 * Loads the active payment modes through daHTTP_SQL and parses the JSON "recordset" array. It
	 * adds one trimmed value per column for each record, ordered by idplata then denplata. A null
	 * result leaves all lists empty; a parse error is logged and the map is returned with whatever
	 * was added.
	 */
	private Map<String, ArrayList<String>> getModuriPlataActive()
	{
		Map<String, ArrayList<String>> moduri_plata = new LinkedHashMap<String, ArrayList<String>>() ;

		moduri_plata.put("denplata", new ArrayList<String>()) ;
		moduri_plata.put("codplata", new ArrayList<String>()) ;
		moduri_plata.put("idplata", new ArrayList<String>()) ;
		moduri_plata.put("tip", new ArrayList<String>()) ;
		moduri_plata.put("nu_combin", new ArrayList<String>()) ;
		moduri_plata.put("e_fiscal", new ArrayList<String>()) ;

		try {
			String 	querry ;
			querry = "SELECT p.denplata " +
					"  , p.codplata " +
					"  , p.idplata " +
					"  , p.tip " +
					"  , p.nu_combin " +
					"  , p.e_fiscal " +
					"  FROM gest_modplata p " +
					" WHERE inactiv=0 " +
					" ORDER BY p.idplata, p.denplata" ;

			String	result = myBiblio.daHTTP_SQL(querry) ;

			if (result != null)
			{
				JSONObject json_data = new JSONObject(result);

				JSONArray deArray = json_data.getJSONArray("recordset");

				for(int i=0; i<deArray.length(); i++) {
					JSONObject recordLine = deArray.getJSONObject(i);
					moduri_plata.get("denplata").add(recordLine.getString("denplata").trim()) ;
					moduri_plata.get("codplata").add(recordLine.getString("codplata").trim()) ;
					moduri_plata.get("idplata").add(recordLine.getString("idplata").trim()) ;
					moduri_plata.get("tip").add(recordLine.getString("tip").trim()) ;
					moduri_plata.get("nu_combin").add(recordLine.getString("nu_combin").trim()) ;
					moduri_plata.get("e_fiscal").add(recordLine.getString("e_fiscal").trim()) ;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Error connection", e.getMessage() + "");
		}

		return(moduri_plata);
	}
}
